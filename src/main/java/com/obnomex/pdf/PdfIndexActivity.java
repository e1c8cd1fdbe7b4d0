package com.obnomex.pdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The index of the issue open in the reader: its articles in page order with their page numbers.
 * A tap shows the article's page in the reader.
 */
public class PdfIndexActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    protected final List<PdfMedia.PdfArticleJson> mArticles = new ArrayList<PdfMedia.PdfArticleJson>();
    protected final List<Integer> mRawPageIdx = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PdfReaderActivity reader = PdfReaderActivity.get();
        if (reader == null || reader.getAllPdfRawPages() == null) {
            finish();
            return;
        }
        for (int i = 0; i < reader.getAllPdfRawPages().length; i++) {
            List<PdfMedia.PdfMediaItem> items = reader.getPdfMediaForPage(i);
            if (items == null) {
                continue;
            }
            for (PdfMedia.PdfMediaItem item : items) {
                if (item instanceof PdfMedia.PdfArticleJson) {
                    mArticles.add((PdfMedia.PdfArticleJson) item);
                    mRawPageIdx.add(i);
                }
            }
        }
        setContentView(R.layout.pdf_index_activity);
        ListView list = findViewById(R.id.pdfIndexList);
        list.setEmptyView(findViewById(R.id.pdfIndexEmpty));
        list.setAdapter(new IndexAdapter());
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PdfReaderActivity reader = PdfReaderActivity.get();
        if (reader != null) {
            reader.selectLogicalPageIdx(reader.getAllPdfRawPages()[mRawPageIdx.get(position)].getLogicalPageIdx(), false);
        }
        finish();
    }

    protected class IndexAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public Object getItem(int position) {
            return mArticles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_index_item, parent, false);
            }
            PdfMedia.PdfArticleJson a = mArticles.get(position);
            String title = a.getContent("title");
            ((TextView) convertView.findViewById(R.id.pdfIndexItemTitle)).setText(title == null ? "" : title);
            PdfReaderActivity reader = PdfReaderActivity.get();
            int[] numbers = reader == null ? new int[0]
                    : reader.getAllPdfRawPages()[mRawPageIdx.get(position)].getLogicalPageNumber();
            ((TextView) convertView.findViewById(R.id.pdfIndexItemPage)).setText(
                    parent.getResources().getString(R.string.pdfIndexPageLabel, numbers.length > 0 ? numbers[0] : 0));
            return convertView;
        }
    }
}
