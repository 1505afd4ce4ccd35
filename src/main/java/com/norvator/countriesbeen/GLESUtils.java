/*
 * Helpers for OpenGL ES 2.0 error checking and shader compilation that log each problem and also
 * send it as an app event.
 */
package com.norvator.countriesbeen;

import android.opengl.GLES20;

class GLESUtils {
    final static String TAG="PlacesBeen - GLESUtils";
    /**
     * Shared across all calls, so the same code seen twice in a row sends only one event, while a
     * different code sends another.
     */
    static int lastError = 0;

    public static void checkGLError(String context) {
        int error;
        // glGetError returns one flag per call, so the loop drains every pending error before
        // returning.
        while( ( error = GLES20.glGetError() ) != GLES20.GL_NO_ERROR) {
            RLLogger.e(TAG, context + ": glError " + error);
            if (error != lastError)
                PlacesBeenApp.getInstance().sendEvent("GLError", "GLError", context + ": glError " + error);
            lastError = error;
        }
    }

    /**
     * Returns the shader handle even when compilation fails; a failure is only logged and sent
     * with the shader info log.
     */
    public static int loadShader(int type, String shaderCode, String ctx){
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        checkGLError("CompileShader-"+ctx);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String glError = GLES20.glGetShaderInfoLog(shader);
            RLLogger.d(TAG, "SHADERERROR: " + glError);
            PlacesBeenApp.getInstance().sendEvent("ShaderError", "ShaderError", ctx + " - " + glError);
        }
        return shader;
    }
}
