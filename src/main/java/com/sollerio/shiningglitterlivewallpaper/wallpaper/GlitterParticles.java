/*
 * Draws a field of glitter points with OpenGL ES 2.0. The constructor sets the particle count from
 * preferences, from stored values for one image, or from a list of point sources. It fills four
 * floats per particle with random values, links a point-sprite shader with scale factors written
 * into its source, and loads a texture. Each draw call may respawn a few particles into a ring of
 * slots when the x/y input moves, then binds the shared direct buffer as interleaved attributes
 * and draws every slot as GL_POINTS. The constructor and draw need a current GL context on the
 * calling thread.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.sollerio.shiningglitterlivewallpaper.MainActivity;
import com.sollerio.shiningglitterlivewallpaper.R;
import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.model.PointSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class GlitterParticles {

    /**
     * Set only when the constructor gets a non-empty point list; spawnParticles then places
     * respawned particles on these points instead of at random positions.
     */
    private ArrayList<PointSource> sensorPoints;
    // Four floats per particle: size, x, y, opacity.
    private final float[] particleData;
    /**
     * Start time for elapsedSeconds in draw, taken once in the constructor.
     */
    private final long startNanos;
    /**
     * Float index where the slot being rewritten starts, kept fixed so the four changed floats can
     * be copied to vertexBuffer.
     */
    int dataOffset;
    FloatBuffer vertexBuffer;
    /**
     * Advances through the four floats of the slot as spawnParticles writes them.
     */
    int writeIndex;
    /**
     * Number of slots and the vertex count passed to glDrawArrays; at least 50, or exactly the
     * number of point sources when those are given.
     */
    int particleCount;
    /**
     * Counts spawned slots, stopping at particleCount.
     */
    int liveCount;
    /**
     * Next slot to overwrite, wrapping from particleCount - 1 back to 0.
     */
    int ringHead;
    /**
     * Rises by 0.1 per draw and resets to 0 at 360; sent as u_time2, which drives the
     * sin(a_size*u_time2) part of the point size.
     */
    float timePhase;
    int program;
    int positionLocation;
    int sizeLocation;
    int randomLocation;
    final int initAngleLocation;
    final int textureLocation;
    int mvpLocation;
    int timeLocation;
    int textureId;
    float angle;
    /**
     * Equal to 3.7 - speedFactor and used to scale direction + orientation into angle.
     */
    float spreadDivisor;
    /**
     * Speed divided by 20; the default speed of -15 gives -0.75.
     */
    float speedFactor;
    Random random;
    /**
     * Uptime of the last spawn, used for the 90 ms limit in draw.
     */
    private long lastSpawnMillis;
    /**
     * Input from the previous draw, compared with the new x and y to detect movement.
     */
    float lastX;
    float lastY;
    float elapsedSeconds;
    String texturePath;
    GlitterDatabase storage;
    final int time2Location;

    /**
     * Constructs the glitter particle system and loads its shader program and texture.
     *
     * @param context for obtaining resources.
     * @param width   base point size, in dp.
     * @param opacity base alpha added to the texture's alpha.
     * @param z       amplitude of the point size pulsation.
     */
    public GlitterParticles(Context context,
                            final float width, final float opacity, final float z) {
        this(context, null, width, opacity, z);
    }

    public GlitterParticles(Context context, ArrayList<PointSource> points, final float width, final float opacity, final float z) {
        // With an empty path, new File("").getParent() is null, so no stored per-image values are
        // matched.
        this(context, points, width, opacity, z, "");
    }

    public GlitterParticles(Context context, ArrayList<PointSource> points, final float width, final float opacity,
                            final float z, String imagePath) {
        texturePath = imagePath;
        particleCount = 300;
        random = new Random();
        storage = new GlitterDatabase(context);
        HashMap<String, Integer> glitterValues = null;
        // Stored values are read only when the image sits directly in the MyWallpaper folder under
        // the data directory; case is ignored.
        if ((WallpaperUtils.dataDir + "/MyWallpaper").equalsIgnoreCase(new File(imagePath).getParent()))
            glitterValues = storage.getGlitterValues(WallpaperUtils.getFileName(imagePath));
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int density = defaultSharedPreferences.getInt("glitter_density", 0);
        if (glitterValues != null)
            density = glitterValues.get("density");
        // Point sources replace the density, because the count is set to the number of points
        // further down.
        if (points != null && !points.isEmpty()) density = 0;
        // Each density step adds 20 slots to the base 300: density 5 gives 400, and density -13
        // gives 40, which is raised to 50.
        particleCount += (density * 20);
        if (particleCount < 50) {
            particleCount = 50;
        }
        // The size preference is in tenths, so 6 gives 0.6; stored per-image values replace it.
        float size = defaultSharedPreferences.getInt("glitter_size", 0) / 10f;
        int speed;
        if (glitterValues != null) {
            size = glitterValues.get("size") / 10f;
            speed = glitterValues.get("speed");
        } else {
            speed = defaultSharedPreferences.getInt("glitter_speed", -15);
        }
        speedFactor = speed / 20f;
        if (points != null && points.size() > 0) {
            sensorPoints = points;
            // Overrides the minimum of 50, so three points give exactly three slots.
            particleCount = points.size();
        }
        particleData = new float[particleCount * 4];
        startNanos = System.nanoTime();
        float myScale;
        // A larger scale gives smaller points, because both shader factors are divided by myScale.
        if (MainActivity.isAppVisible) {
            myScale = 1.15f;
        } else {
            myScale = 1f;
        }
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // These are exact float comparisons; other densities such as 3.0 keep the base scale.
            // Example: density 2.0 with the app hidden gives 1.5.
            if (metrics.density == 2.0) {
                myScale += 0.5f;
            } else if (metrics.density == 1.5) {
                myScale += 0.6f;
            } else if (metrics.density == 1.0) {
                myScale += 0.8f;
            } else if (metrics.density == 0.75) {
                myScale += 1f;
            }
        } catch (Exception ignore) {
        }

        // Multiplies the sin(a_size/2*u_time)*15 pulsation term. Example: z 10, scale 1.5 and size
        // 0.6 give 10/1.5 + 0.6 ≈ 7.27.
        final float yFactor = z / myScale + size;
        // Pixels per unit of a_size: (width + size) dp converted to px, then divided by the scale.
        // Width 20, size 0.6, density 2 and scale 1.5 give 41.2/1.5 ≈ 27.47.
        final float xFactor = scaleByDensity(width + size, context) / myScale;
        for (int i = 0; i < particleCount; ++i) {
            // Initial sizes lie between 0.4 and 1.0 and positions between -1 and 1.
            particleData[i * 4] = randomRange(0.4f, 1.0f);
            if (points != null && points.size() > 0) {
                int index = random.nextInt(points.size());
                if (points.get(index) != null) {
                    // A point coordinate v maps to 1 - 2v, so 0 becomes 1 and 1 becomes -1,
                    // flipping the axis around 0.5.
                    particleData[i * 4 + 1] = 1 - 2 * points.get(index).getX();
                    particleData[i * 4 + 2] = 1 - 2 * points.get(index).getY();
                } else {
                    particleData[i * 4 + 1] = (0.5f - random.nextFloat()) * 2;
                    particleData[i * 4 + 2] = (0.5f - random.nextFloat()) * 2;
                }
            } else {
                particleData[i * 4 + 1] = (0.5f - random.nextFloat()) * 2;
                particleData[i * 4 + 2] = (0.5f - random.nextFloat()) * 2;
            }

            // (0.5 - r) + 0.5 equals 1 - r, so the fourth float lies in (0, 1].
            particleData[i * 4 + 3] = (0.5f - random.nextFloat()) + 0.5f;
        }
        // Initialize particle data float buffer.
        vertexBuffer = ByteBuffer.allocateDirect(particleData.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Resetting the position to 0 lets the attribute pointers in draw start from element 0.
        vertexBuffer.put(particleData).position(0);
        // The factors are joined into the GLSL as literal floats, so changing them needs a relink.
        // The vertex shader keeps gl_PointSize at least a_size, and the fragment alpha is the
        // opacity argument plus u_opacity * 1.1 * the texture alpha.
        program = ShaderUtil.linkProgram(

                "attribute vec4 a_position;\n" +
                        "attribute float a_size;\n" +
                        "attribute float a_random;\n" +
                        "attribute float a_init_angle;\n" +
                        "uniform mediump float u_time;\n" +
                        "uniform float u_angle;\n" +
                        "uniform float u_time2;\n" +
                        "varying vec2 mGyro;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "varying float u_init_opacity;\n" +
                        " uniform mat4 u_mvpMatrix; \n" +
                        "varying float u_test;\n" +
                        "void main()\n" +
                        "{\n" +
                        "u_init_opacity = sin(u_time*2.0);\n" +
                        "gl_PointSize =  a_size * " + xFactor + " +  sin(a_size*u_time2)*20.0 +  sin(a_size/2.0*u_time)*15.0 *" +
                        yFactor + ";\n" +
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
                        "uniform sampler2D m_Texture;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform vec2 mGyro;\n" +
                        "uniform float u_opacity;\n" +
                        "varying float u_init_opacity;\n" +
                        "varying float u_test;\n" +
                        "void main()                                          \n" +
                        "{                                                    \n" +
                        "  vec4 color;                                     \n" +
                        " color = texture2D( s_texture, gl_PointCoord);  \n" +
                        "color.a =  " + opacity + " + (u_opacity * 1.1 * color.a);                    \n" +
                        " gl_FragColor = color ;                      \n" +
                        "}                                                    \n");

        // Look up attribute and uniform locations
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        sizeLocation = GLES20.glGetAttribLocation(program, "a_size");
        randomLocation = GLES20.glGetAttribLocation(program, "a_random");
        initAngleLocation = GLES20.glGetAttribLocation(program, "a_init_angle");

        textureLocation = GLES20.glGetAttribLocation(program, "s_texture");
        mvpLocation = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        timeLocation = GLES20.glGetUniformLocation(program, "u_time");
        time2Location = GLES20.glGetUniformLocation(program, "u_time2");
        // These lookups are not stored, so draw sets none of these uniforms.
        GLES20.glGetUniformLocation(program, "u_angle");
        GLES20.glGetUniformLocation(program, "u_opacity");
        GLES20.glGetUniformLocation(program, "mGyro");
        GLES20.glGetUniformLocation(program, "m_Texture");

        // Must run after storage and texturePath are set, because loadTexture reads both.
        textureId = loadTexture(context, R.drawable.flare1);
    }

    /**
     * Returns a random number within the specified range.
     */
    public static float randomRange(float min, float max) {
        // Uses a new Random for each call and returns a value in [min, max).
        return new Random().nextFloat() * (max - min) + min;
    }

    /**
     * Utility method for scaling display pixels by screen's density.
     */
    public static float scaleByDensity(float pixels, Context context) {
        // Converts dp to pixels; 10 dp at density 2 gives 20.
        return pixels * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Overwrites num slots in a row starting at ringHead, so a num larger than particleCount
     * writes some slots twice in one call.
     */
    public void spawnParticles(float elapsedSeconds, int num) {
        Random random = new Random();

        for (int i = 0; i < num; ++i) {
            // Particle slots are reused in ring order.
            dataOffset = ringHead * 4;
            writeIndex = ringHead * 4;

            ++ringHead;
            if (liveCount < particleCount) {
                ++liveCount;
            }
            // Example: with 50 slots and ringHead 49, slot 49 is written and ringHead becomes 0.
            if (ringHead == particleCount) {
                ringHead = 0;
            }

            // Each slot is four floats, so every slot up to the last one is rewritten.
            if (writeIndex + 4 <= particleData.length) {
                // Respawned sizes lie between 0.5 and 0.9, a narrower range than the constructor
                // uses.
                particleData[writeIndex++] = randomRange(0.5f, 0.9f);
                if (sensorPoints != null && sensorPoints.size() > 0) {
                    int index = random.nextInt(sensorPoints.size());
                    particleData[writeIndex++] = 1 - 2 * sensorPoints.get(index).getX();
                    particleData[writeIndex++] = 1 - 2 * sensorPoints.get(index).getY();
                } else {
                    particleData[writeIndex++] = (0.5f - random.nextFloat()) * 2;
                    particleData[writeIndex++] = (0.5f - random.nextFloat()) * 2;

                }
                particleData[writeIndex++] = (0.5f - random.nextFloat()) + 0.5f;
                // Adjust buffer for partial updates
                vertexBuffer.position(dataOffset);
                vertexBuffer.put(particleData, dataOffset, 4);
                vertexBuffer.position(0);
            }
        }
    }

    /**
     * Updates and renders the particles.
     */
    public void draw(float[] viewProjectionMatrix, float x, float y, float direction, float orientation, float translateMultiplier) {
        // Spawn new particles when the tilt changes, at most every 90 ms.
        elapsedSeconds = (System.nanoTime() - startNanos) / 1000000000f;
        // Compares with the previous frame only, so only fast movement of more than 0.3 per frame
        // spawns particles.
        if (Math.abs(lastX - x) > 0.3f || Math.abs(lastY - y) > 0.3f) {
            if ((SystemClock.uptimeMillis() - lastSpawnMillis) > 90) {
                // With point sources 3 slots are respawned each time, otherwise 15.
                if (sensorPoints != null && sensorPoints.size() > 0) {
                    spawnParticles(elapsedSeconds, 3);
                } else {
                    spawnParticles(elapsedSeconds, 15);
                }
                lastSpawnMillis = SystemClock.uptimeMillis();
            }
        }
        // Updated every frame, even when the 90 ms limit skipped the spawn.
        lastX = x;
        lastY = y;

        GLES20.glUseProgram(program);

        // Interleaved layout with a 16-byte stride: size at float 0, x and y at floats 1 and 2,
        // and the fourth float fed to a_random.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(sizeLocation, 1, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(sizeLocation);
        vertexBuffer.position(1);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(randomLocation, 1, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(randomLocation);
        vertexBuffer.position(4);
        GLES20.glVertexAttribPointer(initAngleLocation, 1, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(initAngleLocation);
        GLES20.glEnable(GLES20.GL_BLEND);

        // Additive blending: each point is weighted by its alpha and added to what is already
        // drawn, so overlapping points grow brighter.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20
                .GL_ONE);
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.

        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, viewProjectionMatrix, 0);

        // The default speedFactor of -0.75 gives 4.45.
        spreadDivisor = 3.7f - speedFactor;
        if (spreadDivisor == 0f) {
            spreadDivisor = 0.1f;
        }
        // Example: spreadDivisor 4.45 and direction + orientation = 8.9 give an angle of 88.
        angle = 90 - ((direction + orientation) / (spreadDivisor));
        // Capped only from above, so negative angles pass through unchanged.
        if (angle >= 360)
            angle = 360;
        timePhase += 0.1f;
        if (timePhase >= 360)
            timePhase = 0f;

        GLES20.glUniform1f(time2Location, timePhase);
        // u_time receives the angle, so the sin(a_size/2*u_time) size pulsation follows direction
        // and orientation, not elapsed time.
        GLES20.glUniform1f(timeLocation, angle);
        // Draw the particles
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, particleCount);
    }

    /**
     * Load a texture to be used in the shader program.
     */
    public int loadTexture(Context context, int res_id) {
        // Texture source in order: a glitter image name stored for this wallpaper; then, for
        // images in the bg folder, a flare path from WallpaperUtils; otherwise the resource.
        int[] textureHandle = new int[1];

        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;   // No pre-scaling

            String nextImagePath = storage.getGlitterName(WallpaperUtils.getFileName(texturePath));
            // The resource bitmap is decoded first, so it remains the texture if a file below
            // can't be opened or decoded.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), res_id, options);
            if(!nextImagePath.isEmpty()){
                try (FileInputStream in = new FileInputStream(nextImagePath)) {
                    Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                    if (decoded != null)
                        bitmap = decoded;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if((WallpaperUtils.dataDir+"/bg").equalsIgnoreCase(new File(texturePath).getParent())){
                String flareImagePath = WallpaperUtils.getFlareImagePath(WallpaperUtils.getFileName(texturePath));
                if(flareImagePath!=null){
                    try (FileInputStream in = new FileInputStream(flareImagePath)) {
                        Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
                        if (decoded != null)
                            bitmap = decoded;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

            // NEAREST filtering without mipmaps.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,

                    GLES20.GL_NEAREST);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,

                    GLES20.GL_NEAREST);

            // Uploads the pixels into the bound texture, so the bitmap can be recycled right
            // after.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            bitmap.recycle();
        }

        // Reached when glGenTextures returns 0.
        if (textureHandle[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }
        return textureHandle[0];
    }

    /**
     * The GL10 argument is ignored; the viewport covers the whole surface.
     */
    public void setViewport(final GL10 unused, final int width, final int height) {

        // Set viewport
        GLES20.glViewport(0, 0, width, height);

    }
}
