/*
 * Builds a point-sprite shader program for a small set of glitter sprites and loads the flare
 * texture, with the size and scale factors written into the shader source. There are 6 sprites, or
 * one per point source. The particle array is a field, but its direct buffers are local to the
 * constructor, and the class keeps the program handle. For densities other than 2.0, 1.5 and 1.0,
 * the constructor also fills the particles and links a first program and texture before the final
 * ones. The final program is linked after the density step in every case. All of this needs a
 * current GL context.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.sollerio.shiningglitterlivewallpaper.MainActivity;
import com.sollerio.shiningglitterlivewallpaper.R;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.model.PointSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class GlitterSprites {
    /**
     * Six sprites unless point sources are given, in which case there is one per point.
     */
    int particleCount = 6;
    /**
     * Program object
     */
    int program;
    Random random = new Random();
    // Four floats per particle: size, x, y, opacity.
    private float[] particleData;


    /**
     * Builds the glitter sprite shader program and loads its texture.
     *
     * @param context for obtaining resources.
     * @param width   base point size, in dp.
     * @param opacity base alpha added to the texture's alpha.
     * @param z       amplitude of the point size pulsation.
     */
    public GlitterSprites(Context context,
                          final float width, final float opacity, final float z, boolean video) {
        // Passes null points, so the count stays at 6.
        this(context, null, width, opacity, z, video);
    }

    public GlitterSprites(Context context, ArrayList<PointSource> points, final float width, final float opacity, final float z, boolean video) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This divides by 3, not by 10 as in GlitterParticles. A preference of 6 gives a size of
        // 2.
        float size = preferences.getInt("glitter_size", 0) / 3f;
        // Sets the count to the number of points, with no minimum.
        if (points != null && points.size() > 0) {
            particleCount = points.size();
        }
        particleData = new float[particleCount * 4];
        System.nanoTime();
        float myScale;
        // The base scale is higher here than in GlitterParticles (1.5 / 1.15 against 1.15 / 1).
        if (MainActivity.isAppVisible) {
            myScale = 1.50f;
        } else {
            myScale = 1.15f;
        }
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float scaleOffset;
            // Offset added to the base scale: 2.0 gives 0.6, 1.5 gives 0.99, 1.0 gives 1.2, 0.75
            // gives 1.4, and any other density gives 0. These are exact float comparisons.
            // Example: density 2.0 with the app hidden gives 1.15 + 0.6 = 1.75.
            if (metrics.density == 2.0) {
                scaleOffset = 0.6f;
            } else if (metrics.density == 1.5) {
                scaleOffset = 0.99f;
            } else if (metrics.density != 1.0) {
                // For other densities the particle data is filled and the program is built here
                // with the scale not yet adjusted, before being built again below.
                final float yFactor = z / myScale + size;
                scaleOffset = metrics.density == 0.75 ? 1.4f : 0f;
                // width - width / 2 is half the width. With width 20, size 2, density 0.75 and the
                // hidden scale of 1.15, the result is 12 * 0.75 / 1.15 ≈ 7.83.
                final float xFactor = scaleByDensity(width - width / 2 + size, context) / myScale;
                for (int i = 0; i < particleCount; ++i) {

                    // Sprite sizes lie between 0.01 and 0.5.
                    particleData[i * 4 + 0] = randomRange(0.01f, 0.5f);
                    if (points != null && points.size() > 0) {
                        int index = random.nextInt(points.size());
                        // A coordinate v maps to 1 - 2v, flipping the axis around 0.5. Unlike
                        // GlitterParticles, there is no null check on the point here.
                        particleData[i * 4 + 1] = 1 - 2 * points.get(index).getX();
                        particleData[i * 4 + 2] = 1 - 2 * points.get(index).getY();
                    } else {
                        particleData[i * 4 + 1] = (0.5f - random.nextFloat()) * 2;
                        particleData[i * 4 + 2] = (0.5f - random.nextFloat()) * 2;
                    }
                    // (0.5 - r) + 0.5 equals 1 - r, in (0, 1].
                    particleData[i * 4 + 3] = (0.5f - random.nextFloat()) + 0.5f;
                }

                // Initialize particle data float buffer.
                FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(particleData.length * 4).order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                // This buffer is local and is not kept after the constructor.
                vertexBuffer.put(particleData).position(0);

                // The point size here has no u_time2 term, and the pulsation amplitude is 6
                // instead of the 15 used by GlitterParticles.
                program = ShaderUtil.linkProgram(

                        "attribute vec4 a_position;\n" +
                                "attribute float a_size;\n" +
                                "attribute float a_random;\n" +
                                "attribute float a_init_angle;\n" +
                                "uniform mediump float u_time;\n" +
                                "uniform float u_angle;\n" +
                                "uniform float u_time2;\n" +
                                "varying float u_init_opacity;\n" +
                                "varying float u_test;\n" +
                                " uniform mat4 u_mvpMatrix; \n" +
                                "void main()\n" +
                                "{\n" +
                                "gl_PointSize =  1.0 * a_size * " + xFactor + " +   sin(a_size/2.0*u_time)*6.0 *" + yFactor + ";\n" +
                                "u_test = gl_PointSize/" + yFactor + ";" +
                                "if(gl_PointSize < a_size){\n" +
                                "\tgl_PointSize = a_size;\n" +
                                "}\n" +
                                "gl_Position = a_position;\n" +
                                "gl_Position = u_mvpMatrix*gl_Position; \n" +
                                "u_init_opacity =  a_random;\n" +
                                " gl_Position.w = 1.0;   }",

                        // Fragment shader source
                        "precision mediump float;" +
                                "uniform sampler2D s_texture; \n" +
                                "uniform float u_opacity;\n" +
                                "varying float u_init_opacity;\n" +
                                "varying float u_test;\n" +
                                "void main()                                          \n" +
                                "{                                                    \n" +
                                "  vec4 color;                                     \n" +
                                "  color = texture2D( s_texture, gl_PointCoord );  \n" +
                                "  color.a =  " + opacity + " + (u_opacity * color.a);                    \n" +
                                "  gl_FragColor = color;                      \n" +
                                "}                                                    \n");

                // Look up attribute and uniform locations
                GLES20.glGetAttribLocation(program, "a_size");
                GLES20.glGetAttribLocation(program, "a_random");
                GLES20.glGetAttribLocation(program, "a_init_angle");
                GLES20.glGetAttribLocation(program, "s_texture");
                GLES20.glGetUniformLocation(program, "u_mvpMatrix");
                GLES20.glGetUniformLocation(program, "u_time");
                GLES20.glGetUniformLocation(program, "u_time2");
                GLES20.glGetUniformLocation(program, "u_angle");
                GLES20.glGetUniformLocation(program, "u_opacity");

                // Built again below with the final scale, so this texture is released here.
                GLES20.glDeleteTextures(1, new int[]{loadTexture(context, R.drawable.flare1)}, 0);
            } else {
                // Density exactly 1.0 gets an offset of 1.2.
                scaleOffset = 1.2f;
            }
            // Skipped if anything in the try throws, which leaves the base scale.
            myScale += scaleOffset;
        } catch (Exception ignore) {
        }
        // Example: z 10, size 2 and scale 1.75 give 10/1.75 + 2 ≈ 7.71.
        final float yFactor = z / myScale + size;
        // Example: width 20, size 2, density 2 and scale 1.75 give 12 * 2 / 1.75 ≈ 13.71.
        final float xFactor = scaleByDensity(width - width / 2 + size, context) / myScale;

        // Initialize particle data float buffer.
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(particleData.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(particleData).position(0);

        // Relinked with the final factors baked into the source. Any program built in the density
        // branch above is deleted first (deleting 0 is ignored).
        GLES20.glDeleteProgram(program);
        // The program field holds only this handle after the constructor.
        program = ShaderUtil.linkProgram(

                "attribute vec4 a_position;\n" +
                        "attribute float a_size;\n" +
                        "attribute float a_random;\n" +
                        "attribute float a_init_angle;\n" +
                        "uniform mediump float u_time;\n" +
                        "uniform float u_angle;\n" +
                        "uniform float u_time2;\n" +
                        "varying float u_init_opacity;\n" +
                        "varying float u_test;\n" +
                        " uniform mat4 u_mvpMatrix; \n" +
                        "void main()\n" +
                        "{\n" +
                        "gl_PointSize =  1.0 * a_size * " + xFactor + " +   sin(a_size/2.0*u_time)*6.0 *" + yFactor + ";\n" +
                        "u_test = gl_PointSize/" + yFactor + ";" +
                        "if(gl_PointSize < a_size){\n" +
                        "\tgl_PointSize = a_size;\n" +
                        "}\n" +
                        "gl_Position = a_position;\n" +
                        "gl_Position = u_mvpMatrix*gl_Position; \n" +
                        "u_init_opacity =  a_random;\n" +
                        " gl_Position.w = 1.0;   }",

                // Fragment shader source
                "precision mediump float;" +
                        "uniform sampler2D s_texture; \n" +
                        "uniform float u_opacity;\n" +
                        "varying float u_init_opacity;\n" +
                        "varying float u_test;\n" +
                        "void main()                                          \n" +
                        "{                                                    \n" +
                        "  vec4 color;                                     \n" +
                        "  color = texture2D( s_texture, gl_PointCoord );  \n" +
                        "  color.a =  " + opacity + " + (u_opacity * color.a);                    \n" +
                        "  gl_FragColor = color;                      \n" +
                        "}                                                    \n");

        // Look up attribute and uniform locations
        GLES20.glGetAttribLocation(program, "a_size");
        GLES20.glGetAttribLocation(program, "a_random");
        GLES20.glGetAttribLocation(program, "a_init_angle");
        GLES20.glGetAttribLocation(program, "s_texture");
        GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        GLES20.glGetUniformLocation(program, "u_time");
        GLES20.glGetUniformLocation(program, "u_time2");
        GLES20.glGetUniformLocation(program, "u_angle");
        GLES20.glGetUniformLocation(program, "u_opacity");

        // The returned handle is not stored; loadTexture leaves this texture bound to
        // GL_TEXTURE_2D.
        loadTexture(context, R.drawable.flare1);
    }

    /**
     * Returns a random number within the specified range.
     */
    public static float randomRange(float min, float max) {
        // Uses a new Random for each call and returns a value in [min, max).
        return new Random().nextFloat() * (max - min) + min;
    }

    /**
     * Load a texture to be used in the shader program.
     */
    public static int loadTexture(Context context, int resourceId) {
        // Always decodes the given resource, with no file override as in GlitterParticles.
        int[] textureHandle = new int[1];

        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;   // No pre-scaling

            // Read in the resource
            Bitmap flare = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,

                    GLES20.GL_NEAREST);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,

                    GLES20.GL_NEAREST);

            // Uploads the pixels into the bound texture, so the bitmap can be recycled right
            // after.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, flare, 0);

            flare.recycle();
        }

        // Reached when glGenTextures returns 0.
        if (textureHandle[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }
        return textureHandle[0];
    }

    /**
     * Utility method for scaling display pixels by screen's density.
     */
    public static float scaleByDensity(float pixels, Context context) {
        // Converts dp to pixels; 10 dp at density 2 gives 20.
        return pixels * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The GL10 argument is ignored; the viewport covers the whole surface.
     */
    public void setViewport(final GL10 unused, final int width, final int height) {

        // Set viewport
        GLES20.glViewport(0, 0, width, height);

    }
}
