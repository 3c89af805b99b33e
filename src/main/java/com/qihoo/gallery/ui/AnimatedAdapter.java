/*
 * Wraps another RecyclerView adapter and plays entrance animations on items as they are first
 * bound. Creation, binding, counts, view types and ids are all delegated to the wrapped adapter.
 * Subclasses build the animators for each item view and position, and this class gives them a
 * duration and interpolator and starts them. Animation runs only while shouldAnimate is true. It
 * is switched off for good once the last item or the position limit is bound, and after that bound
 * views are reset to their neutral state.
 */
package com.qihoo.gallery.ui;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public abstract class AnimatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Highest position animated so far, or -1 before any. setMaxAnimatedPosition uses it to tell
     * whether a new limit has already been passed.
     */
    private int lastAnimatedPosition = -1;
    private boolean shouldAnimate = true;
    private Interpolator interpolator = new LinearInterpolator();
    private int animDuration = 300;
    /**
     * Binding a position at or above this value ends animation for every later bind.
     */
    int maxAnimatedItems = 20;

    public AnimatedAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter,
            RecyclerView.LayoutManager layoutManager) {
        this.wrappedAdapter = wrappedAdapter;
        this.layoutManager = layoutManager;
    }

    protected abstract Animator[] createAnimators(View view, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    /**
     * With lastAnimatedPosition 9, a new limit of 10 stops animation at once because 9 >= 9, while
     * a limit of 20 lets it continue.
     */
    public void setMaxAnimatedPosition(int maxAnimatedPosition) {
        maxAnimatedItems = maxAnimatedPosition;
        if(lastAnimatedPosition >= maxAnimatedPosition - 1) {
            shouldAnimate = false;
        }
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Observers are registered on the wrapped adapter too, so change notifications raised
        // there reach the RecyclerView.
        super.registerAdapterDataObserver(observer);
        wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrappedAdapter.onBindViewHolder(holder, position);
        if (shouldAnimate) {
            if(lastAnimatedPosition < position) {
                lastAnimatedPosition = position;
            }

            Animator[] anims = createAnimators(holder.itemView, position);
            for(Animator anim : anims) {
                anim.setDuration(animDuration).start();
                anim.setInterpolator(interpolator);
            }

            // Once the final item is bound (position 4 of 5 items, for example) or the limit is
            // reached, every later bind, scrolling back included, only resets the view.
            if (position == wrappedAdapter.getItemCount() - 1 || position >= maxAnimatedItems) {
                shouldAnimate = false;
            }
        } else {
            // Recycled holders may still carry translation or alpha from an earlier animation, so
            // they are put back to a neutral state.
            ViewResetHelper.resetView(holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

}
