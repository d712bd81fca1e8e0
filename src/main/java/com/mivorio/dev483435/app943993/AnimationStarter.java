package com.mivorio.dev483435.app943993;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/** Starts animations on views from a weak reference. */
final class AnimationStarter implements Runnable {

    /**
     * A weak reference to a {@link View} instance.
     */
    private final WeakReference<View> viewRef;

    /**
     * An {@link Animation} to start on the referenced view.
     */
    private final Animation animation;

    /**
     * Constructs a new animation starter for a pair of a {@link View} and an {@link Animation}. The first
     * is being hold weakly.
     * 
     * @param view {@link View} on which the animation will be started.
     * @param animation {@link Animation} which will be started.
     */
    public AnimationStarter(View view, Animation animation) {
        // Held weakly so a queued run does not keep a removed view in memory.
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Null once the view has been garbage collected; the animation is then skipped.
        final View view = viewRef.get();

        if (null == view || null == animation) {
            return;
        }

        // A GONE view is not animated; INVISIBLE and VISIBLE views still are.
        if (view.getVisibility() == View.GONE) {
            return;
        }

        view.startAnimation(animation);
    }
}
