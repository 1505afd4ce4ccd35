package app.text;

import android.graphics.RectF;

public class TextLayout {
	/**
	 * Stretches the text to fill target and anchors it at target's left and bottom.
	 */
	public static void fitText( Text text, Font font, RectF target ) {
		float targetWidth  = target.width();
		float targetHeight = target.height();

		// measureWidth multiplies by the current scaleX, so the text is measured at scale 1.
		text.setScaleX( 1.0f );
		float usingWidth   = TextLayout.measureWidth( text, font );
		float usingHeight  = font.getCellHeight();

		// Empty text gives usingWidth 0 and keeps scale 1.
		float scaleWidth   = usingWidth > 0 ? targetWidth / usingWidth : 1.0f;
		float scaleHeight  = targetHeight / usingHeight;

		text.setScaleX( scaleWidth );
		text.setScaleY( scaleHeight );

		text.setX( target.left );
		text.setY( target.bottom );
	}
	public static float measureWidth( Text text, Font font ) {
		float width = 0.0f;
		for(int i = 0; i < text.getText().length(); i++){
			char ch = text.getText().charAt(i);
			// The null array only asks whether the glyph exists. Nothing is filled.
			if( !font.fillUvs( ch, null ) ) {
				width += font.getSpaceAdvance() * text.getScaleX();
			} else {
				int advance = font.getAdvance( ch );
				width += advance * text.getScaleX(); //approx char width
			}
		}

	return width;
}
}
