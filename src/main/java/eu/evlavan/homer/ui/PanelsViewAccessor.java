/*
 * Lets the tween engine read and write PanelsView's label animation value as one float, so tweens
 * of type LABEL_ANIMATION can animate it.
 */
package eu.evlavan.homer.ui;

import aurelienribon.tweenengine.TweenAccessor;

public class PanelsViewAccessor implements TweenAccessor<PanelsView> {

	public final static int LABEL_ANIMATION = 1;

	@Override
	public int getValues(PanelsView target, int tweenType, float[] returnValues) {
		// Returns how many floats were written, or -1 for an unknown tween type.
		int resultValues = -1;
		switch (tweenType) {
			case LABEL_ANIMATION:
				returnValues[0] = target.getLabelAnimationValue();
				resultValues = 1;
				break;
	
			default:
				assert false;
				break;
		}
		return resultValues;
	}

	@Override
	public void setValues(PanelsView target, int tweenType, float[] newValues) {
		switch (tweenType) {
			case LABEL_ANIMATION:
				target.setLabelAnimationValue(newValues[0]);
				break;

			default:
				assert false;
				break;
		}
	}

}
