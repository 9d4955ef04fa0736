// Stand-in for AndroidPdfViewer's PDFView: reads the PDF stream it is given and shows its size;
// it does not render pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public class Configurator {
        private final InputStream stream;

        Configurator(InputStream stream) {
            this.stream = stream;
        }

        public void load() {
            try (InputStream in = stream) {
                setText("PDF, " + in.readAllBytes().length + " bytes");
            } catch (IOException e) {
                setText("");
            }
        }
    }
}
