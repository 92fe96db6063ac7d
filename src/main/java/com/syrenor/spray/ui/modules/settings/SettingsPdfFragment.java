/*
 * Shows one bundled PDF asset, either the terms or the privacy document, in a settings screen. The
 * "pdf_name" argument picks the asset, the top-bar title and the analytics screen. onCreate reads
 * it and reports the screen. onViewCreated then binds the PDF view and calls setValues, which sets
 * the title and loads the file.
 */
package com.syrenor.spray.ui.modules.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.AnalyticsConstants;
import com.joanzapata.pdfview.PDFView;

import roboguice.inject.InjectView;

public class SettingsPdfFragment extends ObservableFragment {

    @InjectView(R.id.custom_top_bar)
    private CustomTopBarView topBar;
    /**
     * The default is replaced in onCreate by the "pdf_name" argument, so the arguments must carry
     * that key. Any name other than "terms.pdf" is handled as the privacy document.
     */
    private String selectedFile = "terms.pdf";
    private PDFView pdfView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedFile = getArguments().getString("pdf_name");
        // Only the exact string "terms.pdf" counts as terms; every other file name is reported as
        // the privacy screen.
        analyticsProvider.sendScreen(selectedFile.equals("terms.pdf") ? AnalyticsConstants.SCREEN_SETTINGS_TERMS : AnalyticsConstants.SCREEN_SETTINGS_PRIVACY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_pdf, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pdfView = (PDFView) view.findViewById(R.id.pdf_view);
        setValues();
    }

    private void setValues() {
        // The title and the load are skipped if the layout has no view with the pdf_view id.
        if (pdfView != null) {
            if (selectedFile.equals("terms.pdf")) {
                topBar.getTitleTextView().setText(R.string.settings_terms);
            } else {
                topBar.getTitleTextView().setText(R.string.settings_privacity);
            }
            // The same name is used as the asset path, so the argument must match a file bundled
            // in the app assets.
            pdfView.fromAsset(selectedFile)
                    .defaultPage(1)
                    .showMinimap(false)
                    .enableSwipe(true)
                    .load();
        }
    }

}
