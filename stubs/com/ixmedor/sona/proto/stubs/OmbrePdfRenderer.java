/*
 * PDFBox renders the pages instead of Android's native engine.
 */
package com.ixmedor.sona.proto.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Remplaçant (stand-in) du PdfRenderer d'Android, dont le moteur natif manque sous
 * Robolectric : Apache PDFBox lit le document, donne le nombre de pages, la taille de chaque page
 * en points et peint une page dans le Bitmap de l'application.
 */
@Implements(PdfRenderer.class)
public class OmbrePdfRenderer {

    @RealObject private PdfRenderer reel;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor entree) throws IOException {
        try (FileInputStream in = new FileInputStream(entree.getFileDescriptor())) {
            document = Loader.loadPDF(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Android also throws if the renderer is closed or another page is still open; this stub
        // checks only the index.
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("page " + index);
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ReflectionHelpers.ClassParameter.from(PdfRenderer.class, reel),
            ReflectionHelpers.ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException { document.close(); }

    /** Une page du document ouvert. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private OmbrePdfRenderer rendu;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.rendu = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle boite() { return rendu.document.getPage(index).getMediaBox(); }

        @Implementation
        protected int getWidth() { return Math.round(boite().getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(boite().getHeight()); }

        @Implementation
        protected void render(Bitmap cible, Rect zone, Matrix transformation, int mode)
                throws IOException {
            // Unlike Android, the zone, matrix and mode are ignored: the page is scaled to the
            // bitmap's width and copied from its top-left corner.
            float echelle = cible.getWidth() / boite().getWidth();
            BufferedImage image = new PDFRenderer(rendu.document).renderImage(index, echelle);
            int l = Math.min(cible.getWidth(), image.getWidth());
            int h = Math.min(cible.getHeight(), image.getHeight());
            int[] pixels = image.getRGB(0, 0, l, h, null, 0, l);
            cible.setPixels(pixels, 0, l, 0, 0, l, h);
        }

        @Implementation
        protected void close() { }
    }
}
