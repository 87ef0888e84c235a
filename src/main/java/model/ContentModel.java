package model;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.BaseLayer;

import content.Content;

/**
 * A part of an animation's model that can create its drawable content.
 */
public interface ContentModel {

    Content createContent(LottieDrawable drawable, LottieComposition composition, BaseLayer layer);
}
