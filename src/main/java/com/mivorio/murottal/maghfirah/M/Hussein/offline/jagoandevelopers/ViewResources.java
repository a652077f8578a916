/*
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public class ViewResources {
    public static class Styleable {
        /**
         * Indexes: 0 adjust (flags), 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
