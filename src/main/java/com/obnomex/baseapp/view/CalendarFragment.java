/*
 * Lets the user pick a year and a month among those that a list of date-ordered items covers, then
 * hands the items of that month to a listener. initCalendar must run before the view is created,
 * because initView builds both drop-down adapters from mYears and mMonths and reads
 * mDateOrderTree. Clicks on the two header labels toggle the matching RecyclerView, and a tap on a
 * row updates the selection and the header text. Confirm looks up the tree node for the chosen
 * pair. The selected year and month live in static fields, so every instance of the class reads
 * and writes the same pair.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.logic.TrackingWrapper;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;
import com.obnomex.util.dateorder.MonthYear;

import java.util.ArrayList;
import java.util.List;

public class CalendarFragment<T extends DateOrdered> extends BaseFragment implements View.OnClickListener {
	public static final String TAG = CalendarFragment.class.getSimpleName();

	/**
	 * Receives the full item list, the items of the confirmed month, and that year and month,
	 * after the fragment has called close().
	 */
	public interface CalendarListener<T extends DateOrdered> {
		public void onResult(List<T> allItems, List<T> resultItems, int year, int month);
	}

	protected TextView mDropDownSelectionYear;
	protected TextView mDropDownSelectionMonth;
	protected RecyclerView mYearRecycler;
	protected RecyclerView mMonthRecycler;
	protected RecyclerView.LayoutManager mYearLayoutManager;
	protected RecyclerView.LayoutManager mMonthLayoutManager;

	/**
	 * Each adapter keeps its own reference to a value list. Whenever mMonths is replaced by a new
	 * list, mMonthsAdapter.mValues has to be reassigned too, or the month drop-down keeps showing
	 * the old months.
	 */
	protected DropDownAdapter mYearsAdapter;
	protected DropDownAdapter mMonthsAdapter;

	protected View mConfirmBtn;
	protected View mCancelBtn;
	protected View mResetBtn;

	protected List<T> mItems;
	protected CalendarListener<T> mResultListener;

	protected DateOrderTree<T> mDateOrderTree;
	protected List<Integer> mYears;
	protected List<Integer> mMonths;

	/**
	 * Zero means no selection. initView treats a non-zero pair as a selection to restore, and
	 * static storage lets that pair outlive this instance.
	 */
	protected static int sSelectedYear = 0;
	protected static int sSelectedMonth = 0;

	/**
	 * With null items every collection becomes empty and non-null, so initView and the adapters
	 * can still call size() on them. Otherwise the month list starts with the months of the first
	 * year the tree reports.
	 */
	public void initCalendar(List<T> items, CalendarListener<T> resultListener) {
		mResultListener = resultListener;

		if (items == null) {
			mItems = new ArrayList<T>();
			mDateOrderTree = new DateOrderTree<T>(mItems);
			mYears = new ArrayList<Integer>();
			mMonths = new ArrayList<Integer>();
			return;
		}

		mItems = items;
		mDateOrderTree = new DateOrderTree<T>(mItems);
		mYears = mDateOrderTree.getYears();

		// setup months for 1st year
		if (mYears.size() > 0) {
			mMonths = getMonths(mDateOrderTree.getMonthYears(), mYears.get(0));
		} else {
			mMonths = new ArrayList<Integer>();
		}
	}

	/**
	 * Keeps the months of entries whose year matches, in the order of monthYears. For (3, 2020),
	 * (5, 2020), (1, 2021) and year 2020 it gives [3, 5], and a year with no entries gives an
	 * empty list.
	 */
	protected List<Integer> getMonths(List<MonthYear> monthYears, int year) {
		List<Integer> result = new ArrayList<Integer>();
		for (MonthYear m : monthYears) {
			if (m.year == year)
				result.add(m.month);
		}
		return result;
	}

	public CalendarFragment() { // RequiereaNoArgs constructor
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calendar, container, false);

		mDropDownSelectionYear = v.findViewById(R.id.calendarYearDropDown);
		mDropDownSelectionYear.setOnClickListener(this);
		mDropDownSelectionMonth = v.findViewById(R.id.calendarMonthDropDown);
		mDropDownSelectionMonth.setOnClickListener(this);

		mYearRecycler = v.findViewById(R.id.calendarYearRecycler);
		mMonthRecycler = v.findViewById(R.id.calendarMonthRecycler);

		mConfirmBtn = v.findViewById(R.id.calendarConfirmBtn);
		mConfirmBtn.setOnClickListener(this);
		mCancelBtn = v.findViewById(R.id.calendarCancelBtn);
		mCancelBtn.setOnClickListener(this);
		mResetBtn = v.findViewById(R.id.calendarResetBtn);
		mResetBtn.setOnClickListener(this);

		// Runs last, once the recyclers and labels are bound, since initView attaches adapters to
		// them and sets the label texts.
		initView(savedInstanceState);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// stay alive while rotation
		setRetainInstance(true);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public String getTagText() {
		return TAG;
	}

	protected void initView(@Nullable Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mYearLayoutManager = new LinearLayoutManager(getContext());
		mYearsAdapter = new DropDownAdapter(mYears, DropDownType.YEAR, inflater);
		mYearRecycler.setLayoutManager(mYearLayoutManager);
		mYearRecycler.setAdapter(mYearsAdapter);

		mMonthLayoutManager = new LinearLayoutManager(getContext());
		mMonthsAdapter = new DropDownAdapter(mMonths, DropDownType.MONTH, inflater);
		mMonthRecycler.setLayoutManager(mMonthLayoutManager);
		mMonthRecycler.setAdapter(mMonthsAdapter);

		// A stored pair comes from an earlier selection. The months are rebuilt for the stored
		// year because initCalendar built mMonths for the first year. Without a stored pair the
		// selection falls back to the defaults.
		if (sSelectedYear != 0 && sSelectedMonth != 0) {
			mMonths = getMonths(mDateOrderTree.getMonthYears(), sSelectedYear);
			mMonthsAdapter.mValues = mMonths;
			mMonthsAdapter.notifyDataSetChanged();
			setDropDownYear(sSelectedYear);
			setDropDownMonth(sSelectedMonth);
		}else {
			resetSelection();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mConfirmBtn) {
			confirmSelection();
		}else if(v == mCancelBtn){
			cancelSelection();
		}
		else if(v == mResetBtn){
			resetSelection();
		}
		else if (v == mDropDownSelectionYear) {
			onYearDropDownClick();
		} else if (v == mDropDownSelectionMonth) {
			onMonthDropDownClick();
		}
	}

	protected void cancelSelection(){
		close();
	}

	/**
	 * Looks up the tree node for the static year and month. If there is none, or it holds no item
	 * list, the fragment stays open and nothing is reported. Otherwise it closes first, then calls
	 * the listener with the full list and the node's items. It logs the pair as month_year, such
	 * as 5_2020.
	 */
	protected void confirmSelection() {
		DateOrderTree<T>.DateOrderTreeNode node = mDateOrderTree.getNode(sSelectedYear, sSelectedMonth);

		if(node == null || node.getItems() == null){
			// no items for the selected month
			return;
		}

		List<T> topics = node.getItems();

		close();

		if (mResultListener != null) {
			mResultListener.onResult(mItems, topics, sSelectedYear, sSelectedMonth);
		}

		TrackingWrapper.INSTANCE.logEvent("epaper_header_datepicker", sSelectedMonth + "_" + sSelectedYear);
	}

	protected void resetSelection() {
		// reset selection to defaults
		// Grab the first item
		try{
			if (mYears == null)
				return; // something is wrong..

			// The default is the first year and the first of its months. An empty year or month
			// list makes get(0) throw, and the empty catch then leaves the remaining steps undone.
			sSelectedYear = mYears.get(0);
			mMonths = getMonths(mDateOrderTree.getMonthYears(), sSelectedYear);
			sSelectedMonth = mMonths.get(0);

			setDropDownYear(sSelectedYear);
			setDropDownMonth(sSelectedMonth);

			// Both drop-downs close, so the reset shows only the header labels.
			mYearRecycler.setVisibility(View.INVISIBLE);
			mMonthRecycler.setVisibility(View.INVISIBLE);

			mMonthsAdapter.mValues = mMonths;
			mMonthsAdapter.notifyDataSetChanged();

		}catch (Exception e){

		}


	}

	/**
	 * Opening the year list closes the month list, and the arrow icon flips to match. The final
	 * notify re-binds the rows, so their enabled state follows the current sSelectedYear.
	 */
	protected void onYearDropDownClick() {
		if (mYearRecycler.getVisibility() == View.INVISIBLE) {
			mDropDownSelectionYear.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_arrow_menu_up), null);
			mYearRecycler.setVisibility(View.VISIBLE);
			mMonthRecycler.setVisibility(View.INVISIBLE);
		} else {
			mDropDownSelectionYear.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_arrow_menu_down), null);
			mYearRecycler.setVisibility(View.INVISIBLE);
			mMonthRecycler.setVisibility(View.INVISIBLE);
		}
		mYearsAdapter.notifyDataSetChanged();
	}

	protected void onYearSelected(Integer year) {
		sSelectedYear = year;
		setDropDownYear(year);

		// dynamic update of months
		mMonths = getMonths(mDateOrderTree.getMonthYears(), sSelectedYear);
		// After a year change the month becomes the last entry in the new month list, replacing a
		// month that may not exist in that year.
		sSelectedMonth = mMonths.get(mMonths.size() - 1);
		setDropDownMonth(sSelectedMonth);
		mMonthsAdapter.mValues = mMonths;
		mMonthsAdapter.notifyDataSetChanged();

		// The year list is visible at this point, so this call hides it and restores the down
		// arrow.
		onYearDropDownClick();
	}

	protected void onMonthDropDownClick() {
		if (mMonthRecycler.getVisibility() == View.INVISIBLE) {
			mDropDownSelectionMonth.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_arrow_menu_up), null);
			mMonthRecycler.setVisibility(View.VISIBLE);
			mYearRecycler.setVisibility(View.INVISIBLE);
		} else {
			mDropDownSelectionMonth.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_arrow_menu_down), null);
			mYearRecycler.setVisibility(View.INVISIBLE);
			mMonthRecycler.setVisibility(View.INVISIBLE);
		}
		// Re-binding refreshes which month row is disabled.
		mMonthsAdapter.notifyDataSetChanged();
	}

	/**
	 * onMonthDropDownClick then closes the open month list.
	 */
	protected void onMonthSelected(Integer month) {
		sSelectedMonth = month;
		setDropDownMonth(month);
		onMonthDropDownClick();
	}

	/**
	 * Guards against calls made before onCreateView has bound the labels.
	 */
	protected void setDropDownYear(Integer year) {
		if (mDropDownSelectionYear == null)
			return;
		mDropDownSelectionYear.setText(year.toString());
	}

	protected void setDropDownMonth(Integer month) {
		if (mDropDownSelectionMonth == null)
			return;
		// AppUtils.getMonthLabelRes gives a string resource, which setText(int) resolves.
		mDropDownSelectionMonth.setText(AppUtils.getMonthLabelRes(month));
	}

	enum DropDownType {
		YEAR, MONTH
	}

	/**
	 * Serves one list of years or months. Each instance has a single DropDownType, and
	 * getItemViewType reports its ordinal so onCreateViewHolder picks the year or month holder
	 * from it.
	 */
	class DropDownAdapter extends RecyclerView.Adapter {
		List<Integer> mValues;
		DropDownType mType;
		LayoutInflater layoutInflater = null;

		public DropDownAdapter(List<Integer> values, DropDownType type, LayoutInflater inflater) {
			mValues = values;
			mType = type;
			this.layoutInflater = inflater;
		}

		@Override
		public int getItemCount() {
			return mValues.size();
		}

		@Override
		public int getItemViewType(int position) {
			return mType.ordinal();
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = layoutInflater.inflate(R.layout.rc_clanedar_drop_down_item, parent, false);
			if (viewType == DropDownType.YEAR.ordinal())
				return new YearViewHolder(v);
			else
				return new MonthViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			BaseViewHolder bholder = (BaseViewHolder) holder;
			bholder.setupView(mValues.get(position));

		}
	}

	/**
	 * Keeps its bound year so a tap can pass it to onYearSelected.
	 */
	class YearViewHolder extends BaseViewHolder {
		TextView mLabel;
		Integer mYear;

		public YearViewHolder(View itemView) {
			super(itemView);
			mLabel = itemView.findViewById(R.id.calendarDropDownItemLabel);

		}

		@Override
		public void onClick(View v) {
			onYearSelected(mYear);
		}

		@Override
		public void setupView(Object data) {
			if (!(data instanceof Integer)) {
				return;
			}

			mYear = (Integer) data;
			mLabel.setText(mYear.toString());
			// The row of the selected year is shown disabled.
			mLabel.setEnabled(sSelectedYear != mYear);
		}
	}

	class MonthViewHolder extends BaseViewHolder {
		TextView mLabel;
		Integer mMonth;

		public MonthViewHolder(View itemView) {
			super(itemView);
			mLabel = itemView.findViewById(R.id.calendarDropDownItemLabel);

		}

		@Override
		public void onClick(View v) {
			onMonthSelected(mMonth);
		}

		@Override
		public void setupView(Object data) {
			if (!(data instanceof Integer)) {
				return;
			}
			mMonth = (Integer) data;
			mLabel.setText(AppUtils.getMonthLabelRes(mMonth));
			// The row of the selected month is shown disabled.
			mLabel.setEnabled(sSelectedMonth != mMonth);
		}
	}

}
