package com.qihoo.gallery.ui;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Adapter wrapper that plays entry animations on items bound for the first time, up to
 * maxAnimatedItems, then binds without animation.
 */
public abstract class AnimatedAdapter extends RecyclerView.a<RecyclerView.t> {
    private RecyclerView.a<RecyclerView.t> wrappedAdapter;
    private RecyclerView.h layoutManager;
    private int lastAnimatedPosition = -1;
    private boolean shouldAnimate = true;
    private Interpolator interpolator = new LinearInterpolator();
    private int animDuration = 300;
    int maxAnimatedItems = 20;

    public AnimatedAdapter(RecyclerView.a<RecyclerView.t> wrappedAdapter,
            RecyclerView.h layoutManager) {
        this.wrappedAdapter = wrappedAdapter;
        this.layoutManager = layoutManager;
    }

    protected abstract Animator[] createAnimators(View view, int position);

    @Override
    public RecyclerView.t b(ViewGroup parent, int viewType) {
        return wrappedAdapter.b(parent, viewType);
    }

    /**
     * If animation has already reached the new limit, it is switched off at once rather than on
     * the next bind.
     */
    public void setMaxAnimatedPosition(int maxAnimatedPosition) {
        maxAnimatedItems = maxAnimatedPosition;
        if(lastAnimatedPosition >= maxAnimatedPosition - 1) {
            shouldAnimate = false;
        }
    }

    @Override
    public void a(RecyclerView.c observer) {
        // Observers are registered on both adapters so change notifications from the wrapped
        // adapter reach the RecyclerView.
        super.a(observer);
        wrappedAdapter.a(observer);
    }

    @Override
    public void b(RecyclerView.c observer) {
        super.b(observer);
        wrappedAdapter.b(observer);
    }

    @Override
    public void a(RecyclerView.t holder, int position) {
        wrappedAdapter.a(holder, position);
        // Once shouldAnimate is false it is never set true again in this class.
        if (shouldAnimate) {
            if(lastAnimatedPosition < position) {
                lastAnimatedPosition = position;
            }

            Animator[] anims = createAnimators(holder.a_4, position);
            for(Animator anim : anims) {
                // The interpolator is set after start(), so each animation's first run uses the
                // default interpolator.
                anim.setDuration(animDuration).start();
                anim.setInterpolator(interpolator);
            }

            // Animation stops at the last item or past the limit; with limit 20, binding position
            // 20 plays a final animation.
            if (position == wrappedAdapter.a() - 1 || position >= maxAnimatedItems) {
                shouldAnimate = false;
            }
        } else {
            // Recycled views may still carry partial animation transforms, so they are reset.
            ViewResetHelper.resetView(holder.a_4);
        }
    }

    @Override
    public int a() {
        return wrappedAdapter.a();
    }

    @Override
    public int b(int position) {
        return wrappedAdapter.b(position);
    }

    @Override
    public long a(int position) {
        return wrappedAdapter.a(position);
    }

}
