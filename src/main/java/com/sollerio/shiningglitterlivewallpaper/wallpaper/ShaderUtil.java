package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.opengl.GLES20;

/**
 * Builds GL ES 2 shader programs. Needs a current GL context on the calling thread.
 */
public class ShaderUtil {

    /**
     * Compiles both shaders, links them and returns the program.
     */
    public static int linkProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
