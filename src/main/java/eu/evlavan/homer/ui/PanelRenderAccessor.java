/*
 * Lets the tween engine read and write a PanelRenderer's horizontal or vertical offset, one float
 * per tween, so offset animations go through setOffsetX and setOffsetY.
 */
package eu.evlavan.homer.ui;

import aurelienribon.tweenengine.TweenAccessor;

public class PanelRenderAccessor implements TweenAccessor<PanelRenderer> {
	public final static int POSITION_X = 1;
	public final static int POSITION_Y = 2;
	public final static int POSITION_XY = 3;
 
	@Override
	public int getValues(PanelRenderer target, int tweenType, float[] returnValues) {
		switch(tweenType) {
		case POSITION_X:
			returnValues[0] = target.getOffsetX();
			return 1;
		case POSITION_Y:
			returnValues[0] = target.getOffsetY();
			return 1;
		}
 
		// Any other tween type, POSITION_XY included, reaches this point and reports -1 values.
		assert false;
		return -1;
	}
 
	@Override
	public void setValues(PanelRenderer target, int tweenType, float[] newValues) {
		switch(tweenType) {
		case POSITION_X:
			target.setOffsetX(newValues[0]);
			break;
		case POSITION_Y:
			target.setOffsetY(newValues[0]);
			break;
		default:
			assert false;
			break;
		}
	}
}
