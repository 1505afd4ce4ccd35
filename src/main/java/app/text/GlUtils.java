package app.text;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Provides opengl functions from Android SDK
 * 
 */
public class GlUtils {
	private GlUtils() {
	};
	/**
	 * Created eagerly and holds no state, so every caller shares it.
	 */
	private static GlUtils instance = new GlUtils();

	public static GlUtils getInstance() {
		return instance;
	}

/**
 * Compiles the shaders from source strings and links them into a program.
 * @param vshaderSource
 * @param fshaderSource
 * @return the program id
 */
public int createProgram( String vshaderSource, String fshaderSource ){
	int vshader = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER);      
	int fshader = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER);                    
	GLES20.glShaderSource( vshader, vshaderSource );                          
	GLES20.glShaderSource( fshader, fshaderSource );

	// Only glGetError is checked, so a program id is returned even when compiling or linking
	// fails.
	GLES20.glCompileShader( vshader );
	checkGlError( "glCompileShader vshader" );
	GLES20.glCompileShader( fshader );
	checkGlError( "glCompileShader fshader" );

	int program = GLES20.glCreateProgram();                                 
	GLES20.glAttachShader( program, vshader );
	checkGlError( "glAttachShader vshader" );
	GLES20.glAttachShader( program, fshader );
	checkGlError( "glAttachShader vshader" );
	GLES20.glLinkProgram( program );
	checkGlError( "glLinkProgram" );

	return program;
}

	/**
	 * glGetError returns one flag per call, so only one pending error is logged here.
	 */
	public void checkGlError( String op ) {
	    int error = GLES20.glGetError();
	    if ( error != GLES20.GL_NO_ERROR ) {
	        Log.e( "GLES2Utils", String.format( "GLES20 Error #:%d with %s", error, op ) );
	    }
	}

	public int createTexture(Bitmap bitmap)
	{
		int[]	tex=new int[1];
		GLES20.glGenTextures(1,tex,0);
		// Leaves unit 0 active with the new texture bound.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,tex[0]);

		// No mipmaps are uploaded, so the min filter must be a non-mipmap mode or the texture is
		// incomplete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
							   GLES20.GL_TEXTURE_MIN_FILTER, 
							   GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
							   GLES20.GL_TEXTURE_MAG_FILTER, 
							   GLES20.GL_LINEAR);

		// Uploads level 0 in the bitmap's own format and type. The border must be 0.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		checkGlError( "createTexture" );

		return tex[0];
	}

	/**
	 * Draw Triangles
	 * @param programId
	 * @param mvpMatrix
	 * @param matrixLabel
	 * @param indexArray
	 */
	public void drawTriangles( int programId, float[] mvpMatrix, String matrixLabel, short[] indexArray ) {
		GLES20.glUseProgram( programId );
		checkGlError( "glUseProgram " + String.valueOf( programId ) );

		int mvpHandle = GLES20.glGetUniformLocation( programId, matrixLabel );
		checkGlError( "glGetUniformLocation " + matrixLabel );
		GLES20.glUniformMatrix4fv( mvpHandle, 1, false, mvpMatrix, 0);
		checkGlError( "glUniformMatrix4fv " + matrixLabel );

	    // Direct buffer in native byte order, 2 bytes per short, rebuilt on every call.
	    ByteBuffer byte_buff = ByteBuffer.allocateDirect(indexArray.length * 2);
	    byte_buff.order(ByteOrder.nativeOrder());
	    ShortBuffer index_buff = byte_buff.asShortBuffer();
	    index_buff.put(indexArray);
	    ((Buffer) index_buff).position(0);
		// A client-side index array: this only works while no element array buffer is bound.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexArray.length, GLES20.GL_UNSIGNED_SHORT, index_buff);
		checkGlError( "glDrawElements" );
	}

	/**
	 * bind a float[] under "label"
	 * @param programId
	 * @param label
	 * @param dataArray
	 * @param dataStride
	 * @return the attribute handle
	 */
	public int bindAttribute( int programId, String label, float[] dataArray, int dataStride  ) {
		int handle = 0;

		// Direct buffer in native byte order. Later calls reallocate it, so the data is copied
		// every frame.
		ByteBuffer byte_buff = ByteBuffer.allocateDirect(dataArray.length * 4); // (# of coordinate values * 4 bytes per float)
		byte_buff.order(ByteOrder.nativeOrder());
		FloatBuffer data_buff = byte_buff.asFloatBuffer();
		data_buff.put(dataArray);
		((Buffer) data_buff).position(0);

		// The result is -1 when the linked program has no active attribute with this name.
		handle = GLES20.glGetAttribLocation( programId, label );
		checkGlError( "glGetAttribLocation " + label );
		GLES20.glEnableVertexAttribArray( handle );
		// dataStride is passed as the component count per vertex (1 to 4). A stride of 0 means
		// tightly packed.
		GLES20.glVertexAttribPointer( handle, dataStride, GLES20.GL_FLOAT, false, 0, data_buff );
		return handle;
	}

	/**
	 * Rotates the 2D vertex at offset around the anchor by the given angle.
	 * @param vertices
	 * @param offset index of the x coordinate, y follows it
	 * @param anchor
	 * @param radians
	 */
	public void rotateVertex( float[] vertices, int offset, float[] anchor, float radians ) {
		// Translate to the anchor, rotate, then translate back. Example: (1, 0) about the origin
		// by pi/2 ends near (0, 1).
		vertices[offset] -= anchor[0];
		int yIndex = offset + 1;
		vertices[yIndex] -= anchor[1];
		float x = vertices[offset];
		double angle = radians;
		// Both results use the translated coordinates, because nothing is written back until both
		// are computed.
		float rotatedX = x * (float)Math.cos( angle ) - vertices[yIndex] * (float)Math.sin( angle );
		float rotatedY = vertices[offset] * (float)Math.sin( angle ) + vertices[yIndex] * (float)Math.cos( angle );
		vertices[offset] = rotatedX + anchor[0];
		vertices[yIndex] = rotatedY + anchor[1];
	}

	/**
	 * Binds a texture to the given unit and sets the sampler "label" to it.
	 * @param programId
	 * @param textureId
	 * @param unit
	 * @param label
	 */
	public void setTexture( int programId, int textureId, int unit, String label ) {
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + unit );
		checkGlError( "glActiveTexture " + label );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );
		checkGlError( "glBindTexture " + label );
		int handle = GLES20.glGetUniformLocation( programId, label );
		checkGlError( "glGetUniformLocation " + label );
		// glUniform1i sets the uniform of the current program, so this must come first.
		GLES20.glUseProgram( programId );
		checkGlError( "glUseProgram-setTexture " + label );
		// A sampler takes the unit number, not GL_TEXTURE0 + unit and not the texture id.
		GLES20.glUniform1i( handle, unit );
		checkGlError( "glUniform1i " + label );
	}

	/**
	 * Swaps two rows of the given length in a flat array.
	 * @param data
	 * @param rowA
	 * @param rowB
	 * @param rowLength
	 */
	public void swapRows( float[] data, int rowA, int rowB, int rowLength ) {
		for ( int j = 0; j < rowLength; j++ ) {
			// Example: rowLength 2 with rows 0 and 1 swaps data[0..1] with data[2..3].
			int indexA = rowA * rowLength + j;
			float temp = data[indexA];
			int indexB = rowB * rowLength + j;
			data[indexA] = data[indexB];
			data[indexB] = temp;
		}
	}

}
