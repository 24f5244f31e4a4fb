/*
 * Converts points and rectangles between the coordinate spaces of a view and one of its ancestors,
 * and walks or tests parent/child links in a view tree. Each conversion climbs from the descendant
 * through getParent() until it meets the ancestor, summing offsets at each level. The rectangle
 * helpers reuse the point helpers on the top-left corner only.
 */
package com.yunos.tv.lib.ali_tvsharelib.all.utils;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewUtil {

	/**
	 * Maps a point in ancestor `from`'s coordinates into `to`'s content coordinates. Each level
	 * from `to` up to `from` adds minus its scroll, plus its left/top, plus its translation,
	 * except `from` itself, which contributes only its scroll. Example: `to` at left 30 directly
	 * inside `from`, with `from` scrolled by 10 and no translation, gives x = 30 - 10 = 20, so
	 * pt.x 50 becomes 30.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Point convertViewCoordinate_down(Point pt, ViewGroup from, View to) {
		AssertEx.logic(pt != null);
		AssertEx.logic(from != null);
		AssertEx.logic(to != null);

		int x = 0;
		int y = 0;
		View cur = to;
		for (;;) {
			x += -cur.getScrollX();
			y += -cur.getScrollY();
			if (cur == from) {
				Point pt2 = new Point(pt);
				pt2.offset(-x, -y);
				return pt2;
			}
			x += cur.getLeft();
			y += cur.getTop();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The compound assignment truncates the float sum to int at every level.
				x += cur.getTranslationX();
				y += cur.getTranslationY();
			}
			ViewParent vp = cur.getParent();
			if (vp != null && vp instanceof ViewGroup) {
				cur = (ViewGroup) vp;
			} else {
				AssertEx.logic("the from view is not the ancestor of the target view", false);
				cur = null;
			}
		}
	}

	/**
	 * Inverse of the downward conversion: the same offsets are summed from `from` up to ancestor
	 * `to` and then added, turning a point in `from`'s content coordinates into `to`'s
	 * coordinates.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Point convertViewCoordinate_up(Point pt, View from, ViewGroup to) {
		AssertEx.logic(pt != null);
		AssertEx.logic(from != null);
		AssertEx.logic(to != null);

		int x = 0;
		int y = 0;
		View cur = from;
		for (;;) {
			x += -cur.getScrollX();
			y += -cur.getScrollY();
			if (cur == to) {
				Point pt2 = new Point(pt);
				pt2.offset(x, y);
				return pt2;
			}
			x += cur.getLeft();
			y += cur.getTop();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				x += cur.getTranslationX();
				y += cur.getTranslationY();
			}
			ViewParent vp = cur.getParent();
			if (vp != null && vp instanceof ViewGroup) {
				cur = (ViewGroup) vp;
			} else {
				AssertEx.logic("the target view is not the ancestor of the from view", false);
				cur = null;
			}
		}
	}

	public static Rect convertViewRect_down(Rect rcArea, ViewGroup from, View to) {
		AssertEx.logic(rcArea != null);
		AssertEx.logic(from != null);
		AssertEx.logic(to != null);

		Rect rc2 = new Rect();
		Point pt;
		pt = convertViewCoordinate_down(new Point(rcArea.left, rcArea.top), from, to);
		rc2.left = pt.x;
		rc2.top = pt.y;
		// Only the corner is mapped; width and height are copied unchanged.
		rc2.right = rc2.left + rcArea.width();
		rc2.bottom = rc2.top + rcArea.height();
		return rc2;
	}

	public static Rect convertViewRect_up(Rect rcArea, View from, ViewGroup to) {
		AssertEx.logic(rcArea != null);
		AssertEx.logic(from != null);
		AssertEx.logic(to != null);

		Rect rc2 = new Rect();
		Point pt;
		pt = convertViewCoordinate_up(new Point(rcArea.left, rcArea.top), from, to);
		rc2.left = pt.x;
		rc2.top = pt.y;
		rc2.right = rc2.left + rcArea.width();
		rc2.bottom = rc2.top + rcArea.height();
		return rc2;
	}

	// isPreOrder: a view is processed before its children; otherwise after them
	public static void traverseViewTree(ViewGroup vp, boolean isPreOrder, ITraverseViewTreeProcessor processor) {
		// Depth-first walk over every descendant of vp in child-index order. vp itself is never
		// passed to the processor, and the recursion depth follows the tree depth.
		AssertEx.logic(vp != null);
		AssertEx.logic(processor != null);

		int nChildCount = vp.getChildCount();
		for (int ixChild = 0; ixChild < nChildCount; ixChild++) {
			View child = vp.getChildAt(ixChild);
			if (isPreOrder) {
				processor.processTraversedView(child);
			}
			if (child instanceof ViewGroup) {
				traverseViewTree((ViewGroup) child, isPreOrder, processor);
			}
			if (!isPreOrder) {
				processor.processTraversedView(child);
			}
		}
	}

	public static interface ITraverseViewTreeProcessor {
		void processTraversedView(View view);
	}

	public static boolean isChildOf(View child, ViewGroup suspectedParent) {
		AssertEx.logic(child != null);
		AssertEx.logic(suspectedParent != null);

		// A view counts as its own child: when child equals suspectedParent the loop never runs
		// and true is returned. The climb stops with false at the first parent that is not a
		// ViewGroup, which includes a null parent.
		for (View curView = child; curView != suspectedParent;) {
			ViewParent parent = curView.getParent();
			if (parent instanceof ViewGroup) {
				curView = (View) parent;
			} else {
				return false;
			};
		}
		return true;
	}

}
