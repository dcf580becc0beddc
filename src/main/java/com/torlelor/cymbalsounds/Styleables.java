package com.torlelor.cymbalsounds;

/** Attribute sets read by the app's custom views, in the index order their code reads. */
final class Styleables {
    static final class AspectRatioStyleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
