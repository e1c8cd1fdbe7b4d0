package com.obnomex.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The article view: the issue's articles in a pager, each shown in a web view from the article
 * HTML template (the issue's own article.html beside its PDF, else the one shipped with the app),
 * with font sizes to step through. Launched from the reader with the index of the article to show.
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener {

    public static final String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
    public static final String EXTRA_MEDIA_DIR_PATH = "pdfMediaDirPath";
    public static final String EXTRA_FONT_SIZE_IDX = "pdfArticleFontSizeIdx";
    public static final String ARG_FRAGMENT_IDX = "fragmentIdxARG";

    /** The CSS font sizes to step through; the template's {{FONT_SIZE}} gets one of them. */
    protected String[] mArticleJsonHtmlTemplateFontSizes = new String[] { "80%", "100%", "120%", "150%" };
    protected int mFontSizeIdx = -1;

    protected List<PdfMedia.PdfMediaItem> mArticles;
    protected int mSelectedArticleIdx = 0;
    protected ViewPager mPager;
    protected PdfMedia mPdfMedia;
    protected String mMediaDirPath;
    protected String mHtmlTemplate;

    protected View mBlockingProgress;
    protected TextView mBlockingProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readPropertiesFromIntent();
        setContentView(R.layout.pdf_article_view_activity);
        mPager = findViewById(R.id.pdfArticlePager);
        mBlockingProgress = findViewById(R.id.pdfArticleBlockingProgress);
        mBlockingProgressText = findViewById(R.id.pdfArticleBlockingProgressText);

        if (mMediaDirPath == null) {
            finish();
            return;
        }
        PdfReaderActivity reader = PdfReaderActivity.get();
        if (reader != null && reader.getPdfMedia() != null
                && reader.getPdfMedia().getMediaDir().getAbsolutePath().equals(mMediaDirPath)) {
            mPdfMedia = reader.getPdfMedia();
        } else {
            mPdfMedia = new PdfMedia(new File(mMediaDirPath), mPdfIssueId);
        }
        mArticles = new ArrayList<PdfMedia.PdfMediaItem>();
        if (!decodeCustomArticleJsonList(mArticles, getIntent())) {
            for (int p = 0; p < mPdfMedia.getPagesCount(); p++) {
                for (PdfMedia.PdfMediaItem item : mPdfMedia.getMediaForPage(p)) {
                    if (item instanceof PdfMedia.PdfArticleJson) {
                        mArticles.add(item);
                    }
                }
            }
        }
        onCreateSpec(savedInstanceState);
    }

    /**
     * Sets up the pager at the selected article. Subclasses set their views up here, after the
     * articles are known; font sizes set before this call are used.
     */
    protected void onCreateSpec(Bundle savedInstanceState) {
        if (mFontSizeIdx < 0 || mFontSizeIdx >= mArticleJsonHtmlTemplateFontSizes.length) {
            mFontSizeIdx = 0;
            for (int i = 0; i < mArticleJsonHtmlTemplateFontSizes.length; i++) {
                if ("100%".equals(mArticleJsonHtmlTemplateFontSizes[i])) {
                    mFontSizeIdx = i;
                }
            }
        }
        mPager.setAdapter(new ArticlesAdapter(getSupportFragmentManager()));
        mPager.addOnPageChangeListener(this);
        if (mSelectedArticleIdx < 0 || mSelectedArticleIdx >= mArticles.size()) {
            mSelectedArticleIdx = 0;
        }
        mPager.setCurrentItem(mSelectedArticleIdx, false);
    }

    /**
     * Without ids, PDF or media directory in the intent (launched from the reader), those of the
     * running reader are taken.
     */
    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();
        Intent i = getIntent();
        mSelectedArticleIdx = i.getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
        mMediaDirPath = i.getStringExtra(EXTRA_MEDIA_DIR_PATH);
        mFontSizeIdx = i.getIntExtra(EXTRA_FONT_SIZE_IDX, -1);
        PdfReaderActivity reader = PdfReaderActivity.get();
        if (reader != null) {
            if (mPdfFilePath == null) {
                mPdfFilePath = reader.mPdfFilePath;
            }
            if (mPdfGroupId == -1 && mPdfIssueId == -1) {
                mPdfGroupId = reader.getPdfGroupId();
                mPdfIssueId = reader.getPdfIssueId();
                mPdfReleaseDate = reader.getPdfReleaseDate();
            }
            if (mMediaDirPath == null && reader.getPdfMedia() != null) {
                mMediaDirPath = reader.getPdfMedia().getMediaDir().getAbsolutePath();
            }
        }
    }

    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        intent.putExtra(EXTRA_SELECTED_MEDIA_IDX, mSelectedArticleIdx);
        intent.putExtra(EXTRA_MEDIA_DIR_PATH, mMediaDirPath);
        intent.putExtra(EXTRA_FONT_SIZE_IDX, mFontSizeIdx);
    }

    /**
     * Fills the list with the articles the intent asks for; false leaves it to all the issue's
     * articles.
     */
    protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> articleJsonList, Intent intent) {
        return false;
    }

    public List<PdfMedia.PdfMediaItem> getArticles() {
        return mArticles;
    }

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public int getFontSizeIdx() {
        return mFontSizeIdx;
    }

    /** The template: article.html beside the PDF (a directory given as PDF path counts too), else the app's. */
    protected String getHtmlTemplate() {
        if (mHtmlTemplate == null) {
            File own = null;
            if (mPdfFilePath != null) {
                File f = new File(mPdfFilePath);
                own = new File(f.isDirectory() ? f : f.getParentFile(), PdfReader.ARTICLE_TEMPLATE_FILE);
            }
            File tpl = own != null && own.isFile() ? own
                    : new File(PdfReader.getArticleViewHtmlTemplateDir(), PdfReader.ARTICLE_TEMPLATE_FILE);
            mHtmlTemplate = readFile(tpl);
        }
        return mHtmlTemplate;
    }

    protected static String readFile(File f) {
        try {
            InputStream in = new FileInputStream(f);
            try {
                byte[] data = new byte[(int) f.length()];
                int off = 0;
                for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                    off += n;
                }
                return new String(data, 0, off, StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return "<html><body>{{IMAGE}}<h1>{{TITLE}}</h1><h2>{{SUBTITLE}}</h2>{{BODY}}</body></html>";
        }
    }

    /**
     * The page of an article: the template with its title, subtitle, resort and image (escaped),
     * its body (HTML as it comes) and the font size.
     */
    public String buildArticleHtml(int articleIdx, int fontSizeIdx) {
        PdfMedia.PdfMediaItem item = mArticles.get(articleIdx);
        String title = "", subtitle = "", body = "", resort = "", image = "";
        if (item instanceof PdfMedia.PdfArticleJson) {
            PdfMedia.PdfArticleJson a = (PdfMedia.PdfArticleJson) item;
            title = nonNull(a.getContent("title"));
            subtitle = nonNull(a.getContent("subtitle"));
            body = nonNull(a.getContent("body"));
            resort = nonNull(a.getResort());
            String img = a.getContent("image_1") != null ? a.getContent("image_1") : a.getContent("image");
            if (img != null && !img.isEmpty()) {
                image = "<img class=\"articleImage\" src=\"" + TextUtils.htmlEncode(img) + "\"/>";
            }
        }
        String size = mArticleJsonHtmlTemplateFontSizes[Math.max(0, Math.min(fontSizeIdx, mArticleJsonHtmlTemplateFontSizes.length - 1))];
        return getHtmlTemplate()
                .replace("{{FONT_SIZE}}", size)
                .replace("{{RESORT}}", TextUtils.htmlEncode(resort))
                .replace("{{TITLE}}", TextUtils.htmlEncode(title))
                .replace("{{SUBTITLE}}", TextUtils.htmlEncode(subtitle))
                .replace("{{IMAGE}}", image)
                .replace("{{BODY}}", body);
    }

    protected static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Relative image paths of an article are taken from the media directory. */
    public String getArticleBaseUrl() {
        return mPdfMedia == null ? null : "file://" + mPdfMedia.getMediaDir().getAbsolutePath() + "/";
    }

    public void layoutOnIncFontSize(View v) {
        if (mFontSizeIdx < mArticleJsonHtmlTemplateFontSizes.length - 1) {
            mFontSizeIdx++;
            reloadArticles();
        }
    }

    public void layoutOnDecFontSize(View v) {
        if (mFontSizeIdx > 0) {
            mFontSizeIdx--;
            reloadArticles();
        }
    }

    public void layoutOnBackBtn(View v) {
        onBackPressed();
    }

    protected void reloadArticles() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ArticleFragment && f.getView() != null) {
                ((ArticleFragment) f).reloadArticle(mFontSizeIdx);
            }
        }
    }

    public void showBlockingProgress(int msgResId) {
        mBlockingProgressText.setText(msgResId);
        mBlockingProgress.setVisibility(View.VISIBLE);
    }

    public void hideBlockingProgress() {
        mBlockingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mSelectedArticleIdx = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    protected class ArticlesAdapter extends FragmentStatePagerAdapter {
        public ArticlesAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return ArticleFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return mArticles.size();
        }
    }

    /** One article in a web view. */
    public static class ArticleFragment extends Fragment {
        protected int mIdx;
        protected WebView mWebView;

        public static ArticleFragment newInstance(int idx) {
            ArticleFragment f = new ArticleFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_FRAGMENT_IDX, idx);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pdf_article_fragment, container, false);
            mIdx = savedInstanceState != null ? savedInstanceState.getInt(ARG_FRAGMENT_IDX)
                    : getArguments().getInt(ARG_FRAGMENT_IDX);
            mWebView = v.findViewById(R.id.pdfArticleFragmentWebView);
            setup();
            return v;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(ARG_FRAGMENT_IDX, mIdx);
        }

        protected void setup() {
            reloadArticle(((PdfArticleViewActivity) getActivity()).getFontSizeIdx());
        }

        protected void reloadArticle(int fontSize) {
            PdfArticleViewActivity a = (PdfArticleViewActivity) getActivity();
            mWebView.loadDataWithBaseURL(a.getArticleBaseUrl(), a.buildArticleHtml(mIdx, fontSize),
                    "text/html", "utf-8", null);
        }
    }
}
