/*
 * Maps character codes to cells of an 8-by-8 glyph sheet loaded from a drawable resource.
 * charIndex turns a code into a cell index, which fillUvs converts to texture corners and
 * getAdvance uses to read glyphAdvances; codes without a cell get false and 0.
 */
package app.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapFont implements Font {
	private Bitmap sheet;
	private Context ctx;

	//The amount to advance by after each glyph
	public static int[] glyphAdvances = 
	{
		20,
		16,
		17,
		19,
		15,
		14,
		21,
		20,
		7,
		13,
		17,
		14,
		27,
		20,
		21,
		16,
		22,
		17,
		14,
		17,
		19,
		19,
		29,
		18,
		17,
		15,
		16,
		14,
		16,
		14,
		16,
		16,
		16,
		20,
		20,
		20,
		20,
		20,
		20,
		13,
		20,
		20,
		20,
		20,
		20,
		20,
		20,
		0,
		0,
		38,
		39,
		12,
		36,
		32,
		0,
		0,
		0,
		38,
		0,
		0,
		0,
		0,
		0,
		0,
	};

	public BitmapFont( Context ctx ) {
		this.ctx = ctx;
		// The sheet is found by resource name at runtime, so a drawable with that name must exist
		// in the app package.
		int drawableID = ctx.getResources().getIdentifier( "drawable/default_font_sheet", null, ctx.getPackageName() );
		this.sheet = BitmapFactory.decodeResource( ctx.getResources(), drawableID );
	}

	@Override
	public boolean fillUvs( int charCode, float[] data ) {
		final int glyph = charIndex( charCode );
		if ( glyph == -1 ) {
			return false;
		}
		// Without a target array nothing is filled and false is returned
		if ( data == null ) {
			return false;
		}
		// Cells run row by row, getColumns per row; 'Z' is cell 25, so column 1, row 3.
		final int u = glyph % this.getColumns();
		final int v = glyph / this.getColumns();

		// These fractions must match getColumns.
		final float CELL_WIDTH = 1.0f / 8;
		final float CELL_HEIGHT = 1.0f / 8;

		// Each corner is inset so linear filtering does not pick up the neighbouring cell.
		final float PADDING = 0.001f;
	
		//top left
		data[0] = u * CELL_WIDTH + PADDING;
		data[1] = v * CELL_HEIGHT + PADDING;

		//bottom left
		data[2] = u * CELL_WIDTH + PADDING;
		data[3] = v * CELL_HEIGHT + CELL_HEIGHT - PADDING;

		//BR
		data[4] = u * CELL_WIDTH + CELL_WIDTH - PADDING;
		data[5] = v * CELL_HEIGHT + CELL_HEIGHT - PADDING;

		//TR
		data[6] = u * CELL_WIDTH + CELL_WIDTH - PADDING;
		data[7] = v * CELL_HEIGHT + PADDING;
		return true;
	}
/** Cell size */
@Override
public float getCellWidth() {
	// Quad size in the same units as the advances, before the text's scale applies.
	return 32.0f;
}
@Override
public float getCellHeight() {
	return 32.0f;
}

	/**
	 * @return the bitmap
	 */
	@Override
	public Bitmap getBitmap() {
		return sheet;
	}
	@Override
	public int getAdvance( int charCode ) {
		final int glyph = charIndex( charCode );
		if ( glyph == -1 ) {
			return 0;
		}
		return glyphAdvances[glyph];
	}
	private int charIndex( int charCode ) {
		/**
		* Given a character code, return the index of that character in the atlas,
		* or -1 if the atlas has no glyph for it.
		*/
		int start = -1;

		/**ASCII: ranges: [A-Z] 65-90, [a-z] 97-122, [0-9] 48-57 	*/
		if ( charCode > 64 && charCode < 91 ) { 						// A-Z
			start = 0 + (charCode - 65);
		} else if ( charCode > 96 && charCode < 123 ) { 				// a-z
			// Lowercase folds onto the uppercase cells, so 'a' and 'A' both give 0.
			start = 0 + (charCode - 97);
		} else if ( charCode > 47 && charCode < 58 ) { 					// 0-9
			// Digits follow the letters: '7' gives 26 + 7 = 33.
			start = 26 + (charCode - 48);
		} else if ( charCode == 43 /* + */ ) {
			start = 38;
		} else if ( charCode == 45 /* - */ ) {
			start = 39;
		} else if ( charCode == 33 /* ! */ ) {
			start = 36;
		} else if ( charCode == 63 /* ? */ ) {
			start = 37;
		} else if ( charCode == 61 /* = */ ) {
			start = 40;
		} else if ( charCode == 58 /* : */ ) {
			start = 41;
		} else if ( charCode == 46 /* . */ ) {
			start = 42;
		} else if ( charCode == 44 /* , */ ) {
			start = 43;
		} else if ( charCode == 42 /* * */ ) {
			start = 44;
		} else if ( charCode == 36 /* $ */ ) {
			start = 45;
		}

		return start;
	}

	@Override
	public float getSpaceAdvance() {
		// Used in place of a glyph advance for any code without a cell, such as a space.
		return 8;
	}	
	private int getColumns() { return 8; }
}
