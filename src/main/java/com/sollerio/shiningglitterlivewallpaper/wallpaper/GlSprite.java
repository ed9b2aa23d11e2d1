/*
 * Draws one bitmap as a full quad. The constructor takes or decodes the bitmap, fills a
 * four-corner vertex buffer, links the shader, looks up its locations and uploads the texture.
 * draw() then rebinds that state and issues one triangle-strip draw. The public fields are read by
 * callers; draw() reads only opacity, on every call.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bitmap drawn as a textured quad over -1..1. The texture is uploaded when the sprite is made, so
 * it must be made on the GL thread. The quad is mirrored in x, as the particle layers place their
 * points (1 - 2x), because the camera looks along +z.
 */
public class GlSprite {
    public float originX;
    public float originY;
    public float scale;
    public float opacity;

    /**
     * Set once from the bitmap with float division. For example, 1080 by 1920 gives 0.5625, and a
     * height of 0 gives Infinity instead of an exception.
     */
    private final float aspectRatio;
    private final int textureId;
    private final int program;
    private final int positionLocation;
    private final int texCoordLocation;
    private final int textureLocation;
    private final int opacityLocation;
    private final int mvpLocation;
    // x, y, u, v per corner, as a triangle strip.
    private final FloatBuffer vertexBuffer;

    /**
     * @param index the sprite's slot in the renderer's layer array; it does not change drawing.
     */
    public GlSprite(Context context, int index, float x, float y, float scale, float opacity, int drawableId) {
        // The resource must decode to a bitmap. A null result throws NullPointerException when the
        // aspect ratio is read.
        this(context, index, x, y, scale, opacity, decodeResource(context, drawableId));
    }

    public GlSprite(Context context, int index, float x, float y, float scale, float opacity, Bitmap bitmap) {
        this.originX = x;
        this.originY = y;
        this.scale = scale;
        this.opacity = opacity;
        this.aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();

        // The corner (1, 1) takes u = 0 and (-1, 1) takes u = 1, which gives the mirror in x. v =
        // 0 sits at y = 1 because bitmap rows run top first. The strip order top-right, top-left,
        // bottom-right, bottom-left forms two triangles.
        float[] vertices = {
                1f, 1f, 0f, 0f,
                -1f, 1f, 1f, 0f,
                1f, -1f, 0f, 1f,
                -1f, -1f, 1f, 1f};
        // 16 floats of 4 bytes each give 64 bytes. The buffer is direct and in native order so GL
        // can read it.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);

        // The fragment shader caps opacity at 1 with min, so values above 1 add nothing.
        program = ShaderUtil.linkProgram(
                "attribute vec2 a_position;\n" +
                        "attribute vec2 a_texCoord;\n" +
                        "uniform mat4 u_mvpMatrix;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "void main() {\n" +
                        "  v_texCoord = a_texCoord;\n" +
                        "  gl_Position = u_mvpMatrix * vec4(a_position, 0.0, 1.0);\n" +
                        "}",
                "precision mediump float;\n" +
                        "uniform sampler2D s_texture;\n" +
                        "uniform float u_opacity;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "void main() {\n" +
                        "  vec4 color = texture2D(s_texture, v_texCoord);\n" +
                        "  gl_FragColor = vec4(color.rgb, color.a * min(u_opacity, 1.0));\n" +
                        "}");
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "s_texture");
        opacityLocation = GLES20.glGetUniformLocation(program, "u_opacity");
        mvpLocation = GLES20.glGetUniformLocation(program, "u_mvpMatrix");

        int[] handle = new int[1];
        GLES20.glGenTextures(1, handle, 0);
        textureId = handle[0];
        // The texture must be bound before glTexParameteri, because the parameters apply to
        // whatever texture is bound. Linear filtering with clamp-to-edge and no mipmaps lets
        // bitmaps whose sides aren't powers of two load on GLES 2.0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads level 0 only. The bitmap is not recycled here.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    private static Bitmap decodeResource(Context context, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the stored pixel size instead of scaling to screen density.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), drawableId, options);
    }

    /**
     * Width over height of the bitmap.
     */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public void draw(float[] mvpMatrix) {
        GLES20.glUseProgram(program);

        // The stride is 16 bytes, or 4 floats per corner. Position 0 feeds x and y, and position 2
        // feeds u and v. Position goes back to 0 afterwards.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        vertexBuffer.position(0);

        // With blending off, this sprite overwrites the pixels beneath it. A later layer that
        // needs blending must turn it on again.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniform1f(opacityLocation, opacity);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
