/*
 * Stand-in for RecyclerSwipeAdapter of AndroidSwipeLayout (com.daimajia.swipelayout:library:1.2.0).
 * The library is served and used for SwipeLayout, but its RecyclerSwipeAdapter extends the
 * pre-AndroidX support RecyclerView.Adapter and has an abstract getSwipeLayoutResourceId, while
 * the app's adapter extends it with androidx types and implements neither. The build leaves the
 * library's own class out; this one is an androidx adapter base that adds nothing.
 */
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
