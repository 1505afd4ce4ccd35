/*
 * Supplies a glyph sheet, texture corners, cell size and advances for laying out text.
 */
package app.text;

import android.graphics.Bitmap;

public interface Font {
	Bitmap getBitmap();
	boolean fillUvs( int charCode, float[] data );
	float getCellWidth();
	float getCellHeight();
	int getAdvance( int charCode );
	float getSpaceAdvance();
}
