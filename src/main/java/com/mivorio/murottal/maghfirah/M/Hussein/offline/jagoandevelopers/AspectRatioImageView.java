package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself from its drawable's aspect ratio. It can cap the available space at a fraction of a
 * chosen ancestor's size, and can adjust width, height or both.
 */
public class AspectRatioImageView extends ImageView {
	  private final boolean adjustWidth;
	  private final boolean adjustHeight;
	  private final int parentId;
	  private final double widthRatio;
	  private final double heightRatio;

	  public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	  }

	  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // Bit 1 of the first attribute turns on width adjustment and bit 2 turns on height. A
	    // value of 3 sets both, and 0 leaves normal ImageView measuring.
	    adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
	    adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
	    // NO_ID means no ancestor was given, so the ancestor search in onMeasure is skipped.
	    parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
	    // Both ratios default to 1. With both at 1 the ancestor lookup is skipped even when
	    // parentId is set.
	    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
	    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
	    // The TypedArray must be recycled after the last read. Every field is final, so all reads
	    // happen here.
	    attributes.recycle();
	  }

	  /**
	   * The measure specs are only read to get the available space. Once one of the adjust
	   * branches succeeds, its result replaces the default measurement through an EXACTLY spec.
	   */
	  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // need for subtracting padding space from the total size
	    int totalWpadding = getPaddingLeft() + getPaddingRight();
	    int totalHpadding = getPaddingTop() + getPaddingBottom();

	    // this makes the view available size
	    double aw = MeasureSpec.getSize(widthMeasureSpec) - totalWpadding;
	    // this makes the view available height
	    double ah = MeasureSpec.getSize(heightMeasureSpec) - totalHpadding;

	    // get parent view parentId value
	    if (parentId != View.NO_ID
	        // if both ratios are identity, no need to calculate parent
	        && (widthRatio != 1 || heightRatio != 1)) {
	      // remember to start search at this view's parent
	      View parent = (View) getParent();
	      // search all parents
	      while (parent != null) {
	        // check to see if we found the parentId view
	        if (parent.getId() == parentId) {
	          // get layout parameters from that view
	          ViewGroup.LayoutParams lp = parent.getLayoutParams();

	          // default parent's available size
	          double pw = aw;
	          // These fall back to this view's own available size. When the ancestor has no layout
	          // params, the caps below compare equal and change nothing.
	          double ph = ah;

	          // if layout parameters exist
	          if (lp != null) {
	            // if parent has a fixed width
	            if (lp.width > 0) {
	              // apply width ratio to fixed width size
	              pw = lp.width * widthRatio - totalWpadding;
	            } else {
	              // apply width ratio to parent's total available size
	              pw = parent.getMeasuredWidth() * widthRatio - totalWpadding;
	            }

	            // if parent has a fixed height
	            if (lp.height > 0) {
	              // apply height ratio to fixed height size
	              ph = lp.height * heightRatio - totalHpadding;
	            } else {
	              // apply height ratio to parent's total available size
	              ph = parent.getMeasuredHeight() * heightRatio - totalHpadding;
	            }
	          }

	          // if new parent height is smaller than default
	          if (ph > 0 && ah > ph) {
	            // The ancestor can only shrink the available space, never enlarge it. A result of
	            // zero or less is ignored. For example, an ancestor 400 wide with ratio 0.5 and 20
	            // of padding gives 180, and 180 replaces 300.
	            ah = ph; // save it
	          }

	          // if new parent width is smaller than default
	          if (pw > 0 && aw > pw) {
	            aw = pw; // save it
	          }

	          // stop at the first matching parent
	          break;
	        }

	        // traverse up in hierarchy
	        parent = (View) parent.getParent();
	      }
	    }

	    // get the drawable to use when calculating ratios
	    Drawable d = getDrawable();
	    // With no drawable there is no aspect ratio, so default measuring is used.
	    if (d != null) { // handle case of no drawable
	      // adjust for both width and height
	      if (adjustWidth && adjustHeight) {
	        // get actual drawable width and height
	        double dw = d.getIntrinsicWidth();
	        // Intrinsic sizes are -1 for drawables without one, such as colors. The dw > 0 and dh
	        // > 0 check below sends those to default measuring.
	        double dh = d.getIntrinsicHeight();

	        // avoid divide by zero error
	        if (dw > 0 && dh > 0) {
	          // calculate difference ratios between ImageView and Drawable
	          double rw = aw / dw;
	          double rh = ah / dh;

	          // zoom as big as possible without changing the shape
	          double ratio = Math.min(Math.abs(rw), Math.abs(rh));
	          dw *= ratio;
	          dh *= ratio;

	          // set ImageView's size with new padding
	          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw + 0.5) + totalWpadding,
	              MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (dh + 0.5) + totalHpadding,
	              MeasureSpec.EXACTLY));
	          // cancel out default measuring call since it was already called above
	          return;
	        }
	      } else // adjust only for width
	        if (adjustWidth) {
	          // get actual drawable width
	          double dw = d.getIntrinsicWidth();
	          // avoid divide by zero error
	          if (dw > 0) {
	            // calculate new height from the available width while adding padding
	            int nh = (int) (aw * d.getIntrinsicHeight() / dw + 0.5) + totalHpadding;

	            // set New ImageView's size with new padding
	            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
	            // cancel out default measuring call since it was already called above
	            return;
	          }
	        } else // adjust only for height
	          if (adjustHeight) {
	            // get actual drawable height
	            double dh = d.getIntrinsicHeight();
	            // avoid divide by zero error
	            if (dh > 0) {
	              // calculate new width from the available height while adding padding
	              int nw = (int) (d.getIntrinsicWidth() * ah / dh + 0.5) + totalWpadding;

	              // set New ImageView's size with new padding
	              super.onMeasure(MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY),
	                  heightMeasureSpec);
	              // cancel out default measuring call since it was already called above
	              return;
	            }
	          }

	    }
	    // Reached with no drawable, with no adjust flags, or when a needed intrinsic size is not
	    // positive.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  }
	}
