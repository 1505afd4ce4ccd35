package app.text;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Vector;

/**
 * This class packs the vertex data of many text labels into shared buffers
 * so that rendering can be batched.
 * The way this will work is:
 * #1 call the constructor at creation.
 * #2 addText - this records the text, no buffer data is created
 * #3 rebuild - here the buffers are sized to fit all texts
 * #4 draw - texts are laid out into the buffers and rendered
 */
public class TextManager {
	private Font font = null;
	private Vector<Text> texts;

	private int vertexCursor = 0; //cursor used in vertex work
	private int indexCursor = 0; //cursor used in vertex work
	private int charCount = 0;
	private int pendingCursor = 0; //cursor used in the pending vertex work
	/**
	 * Buffer size in glyphs. 0 forces the next rebuild to reallocate.
	 */
	private int capacity = 0;
	private short[] indices;
	private float[] positions;
	private float[] texCoords;
	private float[] colors;
	private int programId;
	private int textureId = 0;

	/**	Shader sources	*/
	private final String vertexSource = "uniform mat4 uMVPMatrix;" + "attribute vec4 vPosition;" + "attribute vec4 a_Color;" + "attribute vec2 a_texCoord;" + "varying vec4 v_Color;" + "varying vec2 v_texCoord;" + "void main() {" + "  gl_Position = uMVPMatrix * vPosition;" + "  v_texCoord = a_texCoord;" + "  v_Color = a_Color;" + "}";

	private final String fragmentSource = "precision mediump float;" + "varying vec4 v_Color;" + "varying vec2 v_texCoord;" + "uniform sampler2D s_texture;" + "void main() {" + "  gl_FragColor = texture2D( s_texture, v_texCoord ) * v_Color;" + "}";
	/**
	 * Per glyph: 4 vertices of 3 position floats, 4 color floats and 2 uv floats, plus 6 indices
	 * for two triangles.
	 */
	private final int positionsPerGlyph   = 12;
	private final int colorsPerGlyph      = 16;
	private final int indicesPerGlyph     = 6;
	private final int uvsPerGlyph         = 8;
	
	public TextManager( Font font ) {
		this();
		this.setFont( font );
	}

	/**
	 * Default Constructor
	 */
	public TextManager(){
		// Needs a current GL context on the calling thread.
		this.programId = GlUtils.getInstance().createProgram( vertexSource, fragmentSource );

		/** Initialize buffers */
		this.texts = new Vector<Text>();
	}

	/**
	 * Copies a single glyph's data into the buffers at the given glyph index.
	 * @param index glyph index
	 * @param i indices of the glyph's quad
	 * @param p positions
	 * @param u texCoords
	 * @param c colors
	 */
	
	private void appendGlyph( int index, short[] i, float[] p, float[] u, float[] c ) {
		// Example: glyph 2 owns vertices 8 to 11, so local indices 0 to 3 become 8 to 11, stored
		// from indices[12].
		int vertOffset = index * 4;
		int trianOffset = index * indicesPerGlyph;
		int positionsOffset = index * positionsPerGlyph;
		int uvsOffset = index * uvsPerGlyph;
		int colorsOffset = index * colorsPerGlyph;

		for(int j = 0; j < indicesPerGlyph; j++){
			// Short indices limit the buffers to 65536 vertices, which is 16384 glyphs.
			this.indices[trianOffset + j] = (short)(i[j] + vertOffset);
		}

		for(int j = 0; j < positionsPerGlyph; j++){
			this.positions[positionsOffset + j] = p[j];
		}

		for(int j = 0; j < uvsPerGlyph; j++){
			this.texCoords[uvsOffset + j] = u[j];
		}

		for(int j = 0; j < colorsPerGlyph; j++){
			this.colors[colorsOffset + j] = c[j];
		}

	}

	/**
	 * Performs positioning and buffer filling for the text with the font.
	 * @param text
	 * @param textLength glyph index at which the text starts in the buffers
	 * @return false if the text did not need a layout
	 */
	private boolean layoutText( Text text, int textLength ) {
		// Skipped texts keep their earlier buffer contents. Those stay correct only while the
		// text's start slot is unchanged.
		if ( !text.isNeedsLayout() ) {
			return false;
		} else {

			/** setup layout properties */
			float x = text.getX();
			float y = text.getY();
			String string = text.getText();
			float[] useColor = text.getColor();
			float trackScaleWidth = text.getScaleX();
			float trackScaleHeight = text.getScaleY();
			float heading = text.getTracking();
			// Rotation pivot, fixed at the text origin rather than each glyph's own origin.
			float[] anchorPoint = new float[] { text.getX(), text.getY() };

			// Local vertex order is TL, BL, BR, TR, giving triangles TL-BL-BR and TL-BR-TR.
			short[] ids = new short[] {
			0, 1, 2, // first triangle
			0, 2, 3 // second triangle
			};

			float[] colors = new float[] { useColor[0], useColor[1], useColor[2], useColor[3], // from 0-3
			useColor[0], useColor[1], useColor[2], useColor[3], // from 4-7
			useColor[0], useColor[1], useColor[2], useColor[3], // from 8-11
			useColor[0], useColor[1], useColor[2], useColor[3] // from 12-15
			};

			float[] t = new float[] { 
				0.0f, 0.0f, 0.0f,
				0.0f, 0.0f, 0.0f, 
				0.0f, 0.0f, 0.0f,
				0.0f, 0.0f, 0.0f 
			};

			float[] u = new float[8];

			float width, height;

			for ( int i = 0; i < string.length(); i++ ) {

				// Each character owns slot start + i. A character the font lacks leaves its slot
				// unwritten, and a freshly allocated slot is all zeros, a degenerate quad.
				int glyphVboBufferOffset = textLength;
				char ch = string.charAt( i );

				//if we can't find texture UV's for this char, skip it, after advancing it.
				if ( !font.fillUvs( ch, u ) ) {
					x += font.getSpaceAdvance() * trackScaleWidth;
				}else{
					width = font.getCellWidth();
					height = font.getCellHeight();
					width *= trackScaleWidth;
					height *= trackScaleHeight;

					// top left
					t[0] = x;
					t[1] = y + height;
					// Every glyph is placed at the same depth.
					t[2] = 0.99f;

					// bottom left
					t[3] = x;
					t[4] = y;
					t[5] = 0.99f;

					// bottom right
					t[6] = x + width;
					t[7] = y;
					t[8] = 0.99f;

					// top right
					t[9] = x + width;
					t[10] = y + height;
					t[11] = 0.99f;

					// The tracking value is used as the rotation angle, in degrees.
					this.rotateQuad( t, heading, anchorPoint );
					if (text.isFlipped()) {
						this.flipVertices(u);
					}
					this.appendGlyph( glyphVboBufferOffset + i, ids, t, u, colors );

					// Advances by the glyph's advance, not its cell width, so cells may overlap.
					x += font.getAdvance( ch ) * trackScaleWidth;
				}
			}
		}

		text.setNeedsLayout( false );
		return true;
	}

	/**
	 * Swaps the uv pairs of the first and second, and of the third and fourth vertex.
	 * @param v
	 */
	private void flipVertices( float[] v ) {
		// Rows are u,v pairs. Swapping TL with BL and BR with TR mirrors the glyph vertically.
		GlUtils.getInstance().swapRows( v, 0,  1,  2 );
		GlUtils.getInstance().swapRows( v, 2,  3,  2 );
	}

	/**
	 * Resizes the buffers
	 */
	private void resizeBuffers() {
		int newVboIndices = 0;
		//have to know how big everything is
		for(Text t : texts){
			if( t != null ){
				// One slot per character, including characters the font lacks, to match the
				// offsets used in draw.
				newVboIndices += (t.getText().length());				
			}
		}
		
		this.vertexCursor = 0;
		this.pendingCursor = 0;
		this.charCount = 0;
		this.pendingCursor = 0;
		
		// Only a strictly smaller count reuses the arrays, and reused arrays keep their old
		// contents.
		if( newVboIndices < this.capacity ){
			//we have enough room
			return;
		}else{
			// We need more room			
			this.indices = null;
			this.positions = null;
			this.texCoords = null;
			this.colors = null;
			
			//resize indices
			//we know there is 6 indice per glyph, so
			this.indices = new short[newVboIndices * indicesPerGlyph];
			//resize positions
			this.positions = new float[newVboIndices * positionsPerGlyph];
			//colors
			this.colors = new float[newVboIndices * colorsPerGlyph];
			//texcoords
			this.texCoords = new float[newVboIndices * uvsPerGlyph];
			
			this.capacity = newVboIndices;

			// The new arrays are empty, so every text is laid out again.
			for(Text t : texts){
				if( t != null ){
					t.setNeedsLayout( true );
				}
			}
		}
		
	}

	/**
	 * Rotates the four vertices of a quad around the anchor.
	 * @param quad
	 * @param heading angle in degrees
	 * @param anchor
	 */
	private void rotateQuad( float[] quad, float heading, float[] anchor ) {
		float radians = (float)Math.toRadians( heading );

		for(int i = 0; i < 4; i++){
			GlUtils.getInstance().rotateVertex( quad, i * 3, anchor, radians );
		}
	}

	/***** The following methods are atomic.  Texts can be added, removed, and edited one by one. *****/

	/**
	 * Marks a text to be rendered. Does not layout text.
	 * @param text
	 */
	public void addText( Text text ) {
		// Call rebuild before the next draw. Otherwise layout writes past the buffers and throws.
		this.texts.add( text );
	}

	/**
	 * Removes all texts and resets the buffer capacity.
	 */
	public void clearTexts() {
		this.texts.clear();
		// The arrays keep their size, but capacity 0 makes the next rebuild reallocate them.
		this.capacity = 0;
	}

	/***** END ATOMIC METHODS - END ATOMIC METHODS - END ATOMIC METHODS *****/

/**
 * Lays out the texts that need it and draws all of them with the given matrix.
 */
	public void draw( float[] mvpMatrix ) {
		// Texts fill consecutive slots in list order. textLength is the running character count.
		int textLength = 0;

		for(Text t : texts){
			Log.d("TextManager", "DDMAPAREA: text" + t.getText());
			this.layoutText(t, textLength);
			textLength += (t.getText()).length();
		}

		if ( this.font != null ) {
			// Alpha blending lets the transparent parts of the sheet show what is behind.
			GLES20.glEnable( GLES20.GL_BLEND );
			GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, 
						GLES20.GL_ONE_MINUS_SRC_ALPHA );

			// Each call copies the whole array into a new direct buffer, every frame.
			GlUtils.getInstance().bindAttribute( programId, "vPosition", positions, 3 );
			GlUtils.getInstance().bindAttribute( programId, "a_texCoord", texCoords, 2 );
			GlUtils.getInstance().bindAttribute( programId, "a_Color", colors, 4 );

			//set text as active texture
			GlUtils.getInstance().setTexture( programId, textureId, 0, "s_texture" );
			GlUtils.getInstance().drawTriangles( programId, mvpMatrix, "uMVPMatrix", indices );
			GLES20.glDisable( GLES20.GL_BLEND );
		} else {
			Log.w( "TextManager", "Font is null" );
		}
	}

	/**
	 * Resizes the buffers to fit all texts.
	 */
	public void rebuild() {
		if ( this.font != null ) {
			this.resizeBuffers();
		} else {
			Log.w( "TextManager", "Font is null" );
		}
	}

	/**
	 * Set the font; if the font has changed its bitmap is uploaded as the texture
	 */
	public void setFont( Font font ) {
		// font must not be null. The bitmap is uploaded again, and the old texture deleted, only when
		// equals reports a different font, and this needs a current GL context.
		if( !font.equals( this.font ) ){
			if( this.font != null ){
				GLES20.glDeleteTextures( 1, new int[] { this.textureId }, 0 );
			}
			this.font = font;
			this.textureId = GlUtils.getInstance().createTexture( this.font.getBitmap() );
		}
	}
}
