/*
 * A ListView that sizes itself to show every row, for use where an outer container does the
 * scrolling.
 */
package pak.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {

	public NonScrollListView(Context context) {
		super(context);
	}

	public NonScrollListView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public NonScrollListView(final Context context, final AttributeSet attrs,
	                         final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(final int widthMeasureSpec,
	                      final int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, so AT_MOST lets the
		// list measure all its rows; the measured height is then written into its layout params.
		final int heightMeasureSpecCustom = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpecCustom);
		final ViewGroup.LayoutParams params = this.getLayoutParams();
		params.height = this.getMeasuredHeight();

	}
}
