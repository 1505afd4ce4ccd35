package app.text;

import java.util.Arrays;

/**
 * State of one label. Each setter that changes a value sets needsLayout so TextManager refills its
 * glyphs. Equal values leave the flag unchanged.
 */
public class Text {
	/** The text to be rendered. */
	private final String text;
	/** Render position. */
	private float x;
	private float y;
	/**
	 * When set, each glyph's UVs are swapped at layout. Positions are not changed.
	 */
	private boolean flipped = false;
	/** Whether the glyph buffers must be refilled for this text. */
	private boolean needsLayout = true;
	/** Rotation in degrees around (x, y) applied at layout. */
	private float tracking;
	/**
	 * Multiplies the font cell size and advances. 1 keeps the font's own size.
	 */
	private float scaleX;
	private float scaleY;
	public Text() {
		// Default is white at scale 1 with no rotation.
		this( "HelloWorld", 0, 0, 1.0f, 0.0f, new float[] { 1, 1, 1, 1 } );
	}

	public Text( String text ) {
		this( text, 0, 0 );
	}

	public Text( String text, float x, float y ) {
		this( text, x, y, 1.0f, 0.0f, new float[] { 1, 1, 1, 1 } );
	}

	public Text( String text, float x, float y, float scale, float tracking ) {
		this( text, x, y, scale, tracking, new float[] { 1, 1, 1, 1 } );
	}

	public Text( String text, float x, float y, float scale, float tracking, float[] color ) {
		// A single scale applies to both axes.
		this( text, x, y, scale, scale, tracking, color );
	}

	public Text( String text, float x, float y, float scaleX, float scaleY, float tracking, float[] color ) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.tracking = tracking;
		// Stored as given, not cloned as setColor does, so later changes to the caller's array
		// show up here without marking layout.
		this.color = color;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		/* Signal that we need a layout to render this text correctly. */
		this.setNeedsLayout( true );
	}

	/***** GETTERS AND SETTERS *****/
	/** The font color. */
	private float[] color;

	/**
	 * @return the color
	 */
	public float[] getColor() {
		return color;
	}

	/**
	 * @return the tracking
	 */
	public float getTracking() {
		return tracking;
	}

	/**
	 * @return the scaleWidth
	 */
	public float getScaleX() {
		return scaleX;
	}

	/**
	 * @return the scaleeight
	 */
	public float getScaleY() {
		return scaleY;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		// Returns a new String each call.
		return new String( text );
	}

	/**
	 * @return the x
	 */
	public float getX() {
		return x;
	}

	/**
	 * @return the y
	 */
	public float getY() {
		return y;
	}

	/**
	 * @return the needsLayout
	 */
	public boolean isNeedsLayout() {
		return needsLayout;
	}

	/**
	 * @return the flipped
	 */
	public boolean isFlipped() {
		return flipped;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor( float[] color ) {
		// Arrays.equals compares elements, so an equal copy does not trigger a layout.
		if ( !Arrays.equals( this.getColor(), color ) ) {
			this.color = color.clone();
			this.setNeedsLayout( true );
		}
	}

	/**
	 * @param needsLayout
	 *            the needsLayout to set
	 */
	public void setNeedsLayout( boolean needsLayout ) {
		this.needsLayout = needsLayout;
	}

	/**
	 * @param flipped
	 *            the flipped to set
	 */
	public void setFlipped( boolean flipped ) {
		if ( this.isFlipped() != flipped ) {
			this.flipped = flipped;
			this.setNeedsLayout( true );
		}
	}

	/**
	 * @param x
	 *            the x to set
	 */

	public void setX( float x ) {
		// Exact float comparison. NaN never equals itself, so setting NaN always marks layout.
		if ( this.getX() != x ) {
			this.x = x;
			this.setNeedsLayout( true );
		}
	}

	/**
	 * @param y
	 *            the y to set
	 */
	public void setY( float y ) {
		if ( this.getY() != y ) {
			this.y = y;
			this.setNeedsLayout( true );
		}
	}

	/**
	 * @param scaleWidth
	 *            the scaleWidth to set
	 */
	public void setScaleX( float scaleWidth ) {
		if ( this.getScaleX() != scaleWidth ) {
			this.scaleX = scaleWidth;
			this.setNeedsLayout( true );
		}
	}

	/**
	 * @param scaleeight
	 *            the scaleeight to set
	 */
	public void setScaleY( float scaleeight ) {
		if ( this.getScaleY() != scaleeight ) {
			this.scaleY = scaleeight;
			this.setNeedsLayout( true );
		}
	}
}
