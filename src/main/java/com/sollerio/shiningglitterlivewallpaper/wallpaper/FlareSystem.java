/*
 * Sets up and draws a ring buffer of glitter point sprites with OpenGL ES 2.0. The constructor
 * sizes the particle count from stored per-wallpaper values or shared preferences, or from the
 * number of source points when some are given. It fills four floats per particle (size, x, y,
 * random value) into a direct FloatBuffer, links a shader with the computed point scales written
 * in as literals, and uploads a texture. On each draw call, if x or y moved by more than 0.3 since
 * the previous call and at least 90 ms have passed, it rewrites 20 slots. It then binds the
 * interleaved buffer as vertex attributes and draws particleCount points with additive blending.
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

public class FlareSystem 
{
	/**
	 * Slot index that spawnParticles writes next; it wraps to 0 when it reaches particleCount, so
	 * the oldest slots are overwritten first.
	 */
	int head;
    /**
     * Number of slots written by spawnParticles, capped at particleCount.
     */
    int activeCount;
    /**
     * Four floats per particle (size, x, y, random value); particleBuffer holds the same layout
     * for GL.
     */
    float[] particleData;
    FloatBuffer particleBuffer;
    int program;    
    float angle,period, rotation;
    int positionLocation;
    int sizeLocation;
    private final int textureId; 
    private final int angleLocation;
    int timeLocation, mvpLocation;
    private final int time2Location;
    private final int textureLocation;
    int particleCount;
    private final long startTime;
    /**
     * Float offsets of the slot being rewritten: offsetStart stays at the slot start, while
     * writeIndex advances as each field is written.
     */
    int writeIndex,offsetStart;
    /**
     * uptimeMillis of the last spawn batch, used to allow at most one batch per 90 ms.
     */
    private long lastSpawnTime;
    String texturePath;
    Random random;

    GlitterDatabase storage;
    private ArrayList<PointSource> sourcePoints;
    float speed;
	int randomLocation;
	float elapsedTime;
	/**
	 * Position passed to the previous draw call, used to detect movement between frames.
	 */
	float lastX,lastY;    
	    
    public FlareSystem(Context context, float scalex, float alpha, float spread) {          		
    	this(context, null, scalex, alpha, spread, 300);    	
    }
    
    public FlareSystem(Context context, ArrayList<PointSource> points, float scalex, float alpha, float spread, int particleIn) {          		
    	this(context, points, scalex, alpha, spread, particleIn, "");    	
    }
    
    public FlareSystem(Context context, ArrayList<PointSource> points, float scalex, float alpha, float spread, int particleIn, String texturePath) {          		
    	this.texturePath = texturePath;
    	particleCount = 250;     
    	random = new Random();
    	
    	storage = new GlitterDatabase(context);
    	HashMap<String, Integer> glitterValues = null;
    	// Stored glitter values are used only for wallpapers whose file sits directly in
    	// dataDir/MyWallpaper, with the directory compared case-insensitively. For an empty path,
    	// getParent returns null and equalsIgnoreCase(null) is false.
    	if((WallpaperUtils.dataDir+"/MyWallpaper").equalsIgnoreCase(new File(texturePath).getParent())) {
    		glitterValues = storage.getGlitterValues(WallpaperUtils.getFileName(texturePath));
    	}
    	
    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	int count = pref.getInt("key_glitter_density_color", 0);
    	// Each density step adds 20 particles to the base of 250. For example, a stored 3 gives
    	// 310, and -12 gives 10, which the check below raises to 50.
    	count = particleCount + (count*20);
    	if(glitterValues != null) {
    		count = particleCount + (glitterValues.get("density")*20);
    	}
    	particleCount = count;
        if(particleCount < 50)
        	particleCount = 50;
        
    	// The size bonus is in fifteenths. The default speed of -15 becomes -0.75 below, which
    	// draw subtracts from 4.2.
    	float sizeplus = pref.getInt("glitter_size", 0) / 15f;
    	int baseSpeed = pref.getInt("glitter_speed", -15);
    	if(glitterValues != null) {
    		sizeplus = glitterValues.get("size") / 15f;
    		baseSpeed = glitterValues.get("speed");
    	}
    	speed = baseSpeed / 20f;
    	    	
    	// Source points override the density result and the 50 minimum: there is one particle per
    	// point, so 30 points give 30 particles.
    	if(points != null && points.size()>0) {
    		sourcePoints = points;
    		particleCount = sourcePoints.size();
    	}    	
    	particleData = new float[particleCount*4]; 
    	startTime = System.nanoTime();
    	float scale = 1;
    	
    	// scale divides the sprite sizes, so a larger value gives smaller points; it starts higher
    	// while the app is visible.
    	if(MainActivity.isAppVisible) {
    		scale = 1.15f;
    	}
    	
    	try{
	    	float density = context.getResources().getDisplayMetrics().density;
			// Densities are compared exactly, so values not listed here, such as 3.0, add nothing.
			// For example, xhdpi with the app hidden gives scale 1.5, and pointScale =
			// (scalex+sizeplus)*2/1.5.
			if(density == 2)//xhdpi
			{
				scale += 0.5f;
			}
			else if(density == 1.5)//hdpi
			{
				scale += 0.8f;
			}
			else if(density == 1.0f)//mdpi
			{
				scale += 1.0f;
			}
			else if(density == .75f)//ldpi
			{
				scale += 1.2f;
			}
    	}catch(Exception e){ }
    	 
		// Amplitude of the sine size pulse in the vertex shader.
		float pulseScale = spread / scale + sizeplus;
    	
    	final float pointScale = scaleByDensity(scalex+sizeplus,context)/scale;
    
        // Per particle: size, x, y, random value
        for (int i = 0; i < particleCount; ++i) {
        	final int ptr = i * 4;        	
        	particleData[ptr + 0] = randomRange(0.1f, 0.8f);                
        	        	
        	if(sourcePoints != null && sourcePoints.size() > 0) {
        		int idx = random.nextInt(sourcePoints.size());
        		if(sourcePoints.get(idx)!=null) {
        			// Point coordinates map through 1-2v, so 0..1 becomes 1..-1 and both axes are
        			// mirrored; for example, x 0.25 becomes 0.5.
        			particleData[ptr + 1] = 1f - sourcePoints.get(idx).getX()*2;
            		particleData[ptr + 2] = 1f - sourcePoints.get(idx).getY()*2;
        		} else{
        			// Random clip-space coordinate in (-1, 1].
        			particleData[ptr + 1] = (0.5f-random.nextFloat())*2;
            		particleData[ptr + 2] = (0.5f-random.nextFloat())*2;
        		}        		
        	}else{
        		particleData[ptr + 1] = (0.5f-random.nextFloat())*2;
        		particleData[ptr + 2] = (0.5f-random.nextFloat())*2;
        	}                
            // Random value in (0, 1], passed to the shader as a_random.
            particleData[ptr + 3] = (0.5f -random.nextFloat())+0.5f;            
        }                        
		    
		// Four bytes per float, in native byte order as GL reads it.
		particleBuffer = ByteBuffer.allocateDirect(particleData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();	
		particleBuffer.put(particleData).position(0);

        // Point size is 3*a_size*pointScale plus a sine pulse of a_size*u_time scaled by
        // 2*pulseScale, and never less than a_size. u_tmp = sin(a_size*u_time2) drives the
        // fragment colour mix, and u_init_opacity ends up as a_random.
        final String vertexShader =
                    "attribute vec4 a_position;\n"+
                    "attribute float a_size;\n"+
                    "attribute float a_random;\n"+
                    "attribute float a_init_angle;\n"+
                    "uniform mediump float u_time;\n"+
                    "uniform float u_angle;\n"+
                    "uniform float u_time2;\n"+
                    "varying float u_init_opacity;\n"+ 
                    "varying float u_tmp;\n"+ 
                    " uniform mat4 u_mvpMatrix; \n"+
                    "void main()\n"+
                    "{\n"+
                    "u_tmp = sin(a_size*u_time2);\n"+                    
                    "u_init_opacity = a_size;\n"+                    
                    "gl_PointSize =  3.0*a_size * "+ pointScale +" +  sin(a_size*u_time)*2.0 *"+pulseScale+";\n"+
                    "if(gl_PointSize < a_size){\n\tgl_PointSize = a_size;\n}\n"+
                    "gl_Position = a_position;\n"+			                    
					"gl_Position = u_mvpMatrix*gl_Position; \n"+	
                    "u_init_opacity =  a_random;\n"+
                    " gl_Position.w = 1.0;   }";
        


        // The fragment shader divides out the texture alpha, mixes each channel toward the
        // particle's random value using weights from u_tmp, then multiplies alpha back in.
        final String fragmentShader ="precision mediump float;"+
									"uniform sampler2D s_texture; \n"+
									"uniform float u_time;\n"+
									"varying float u_init_opacity;\n"+ 
									"varying float u_tmp;\n"+
									"float mix1;\n"+
									"float mix2;\n"+
									"float mix3;\n"+
									"void main()                                          \n" +
				                    "{                                                    \n" +
				                    "  vec4 color;                                     \n" +   
				                    "  color = texture2D( s_texture, gl_PointCoord );  \n" +
				                    " color.rgb /= color.a; \n"+
				                    " mix1 = u_init_opacity; \n"+
				                    "  color.r =  mix(color.r, mix1, 1.0 - u_tmp);                    \n" +
				                    "  color.g =  mix(color.g, mix1, u_tmp*2.0);                    \n" +
				                    "  color.b =  mix(color.b, mix1, 1.0 - u_tmp + u_init_opacity);                    \n" +				                    
				                    "color.rgb *= color.a;"+
				                    "  gl_FragColor = color ;                      \n" +      
				                    "}                                                    \n";

        program = ShaderUtil.linkProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");              
        sizeLocation = GLES20.glGetAttribLocation(program, "a_size");
        randomLocation = GLES20.glGetAttribLocation(program, "a_random");
        angleLocation = GLES20.glGetAttribLocation(program, "a_init_angle");
        textureLocation = GLES20.glGetAttribLocation(program, "s_texture"); 
        
        mvpLocation = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        timeLocation = GLES20.glGetUniformLocation(program, "u_time");
        time2Location = GLES20.glGetUniformLocation(program, "u_time2");
        GLES20.glGetUniformLocation(program, "u_angle");
        GLES20.glGetUniformLocation(program, "u_opacity");
             
        // The texture is loaded last because loadTexture reads storage and texturePath, which are
        // set above.
        textureId = loadTexture(context, R.drawable.flare1x);
    }  
    
    /**
     * Uniform value in [min, max), using a new Random on each call.
     */
    public static float randomRange(float min, float max) {
    	Random rand = new Random();
    	return min+(rand.nextFloat()*(max-min));
    }

	/**
	 * Multiplies by the display density factor; for example, 1.0 becomes 2.0 on an xhdpi screen.
	 */
	public static float scaleByDensity(float f, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return f * density;
	}
    
    /**
     * Generates one texture name, uploads the chosen bitmap at its native pixel size with nearest
     * filtering, and returns the name. It throws when glGenTextures yields 0.
     */
    public int loadTexture(Context context, int resourceId) 
    {
        int[] texture = new int[1];
 
        GLES20.glGenTextures(1, texture, 0);
        if (texture[0] != 0) 
        {        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inScaled = false;
        	// Source order: the stored glitter image for this wallpaper, else the flare image for
        	// a wallpaper in dataDir/bg, else the bundled resource. If opening or decoding a file
        	// fails, the resource bitmap is kept.
        	String glitterPath = storage.getGlitterName(WallpaperUtils.getFileName(texturePath));
        	// The resource is decoded first so it is available as the fallback when no file is
        	// used or a file fails to decode.
        	Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        	if(!glitterPath.isEmpty()) {
	        	try (FileInputStream in = new FileInputStream(glitterPath))
				{
					Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
					if(decoded != null)
						bm = decoded;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}        		
        	}else if((WallpaperUtils.dataDir+"/bg").equalsIgnoreCase(new File(texturePath).getParent())) {
        		String flarePath = WallpaperUtils.getFlareImagePath(WallpaperUtils.getFileName(texturePath));
            	if(flarePath != null) {
        			try (FileInputStream in = new FileInputStream(flarePath)) {
        				Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
        				if(decoded != null)
        					bm = decoded;
        			} catch (Exception ex) {
        				ex.printStackTrace();
        			}
            	}
        	}
        	              
            // The texture is bound first so the parameter and upload calls below apply to it.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

            
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);

            // texImage2D has already copied the pixels into the GL texture, so the bitmap memory
            // can be released here.
            bm.recycle();
        }
        
        if (texture[0] == 0) 
        {
            throw new RuntimeException("Error loading texture.");
        }

        return texture[0];
    }
    
    
    public void setViewport(GL10 unused, int width, int height) 
    {
        GLES20.glViewport(0, 0, width, height);
    }
    
    /**
     * Overwrites count slots in ring order, starting at head, and copies each rewritten four-float
     * slot into particleBuffer. For example, with particleCount 250, head 245 and count 20, it
     * writes slots 245..249 and then 0..14, leaving head at 15.
     */
    public void spawnParticles(float elapsedSeconds, int count) {          
    	Random rand = new Random();
    	for (int i = 0; i < count; i++) {  
    		offsetStart = writeIndex = head * 4;
            head++;
            if(activeCount< particleCount)     
            	activeCount++;            
            if(head == particleCount)
            	head = 0;
            // Each slot is four floats, so every slot up to the last one is rewritten.
            if(writeIndex + 4 <= particleData.length)
            {
	            // Respawned particles get sizes in 0.5..0.9, compared with 0.1..0.8 for the
	            // initial fill.
	            particleData[writeIndex++] = randomRange(0.5f, 0.9f);  
	            if(sourcePoints != null && sourcePoints.size()>0) {
	            	int idx = rand.nextInt(sourcePoints.size());
	            	if(sourcePoints.get(idx)!=null) {
	            		particleData[writeIndex++] = 1f - sourcePoints.get(idx).getX()*2;
	            		particleData[writeIndex++] = 1f - sourcePoints.get(idx).getY()*2;
	            	} else {
	            		// A null entry falls back to a random position, as in the constructor.
	            		particleData[writeIndex++] = (0.5f - rand.nextFloat())*2;
	            		particleData[writeIndex++] = (0.5f - rand.nextFloat())*2;
	            	}
            	} else{
	            	particleData[writeIndex++] = (0.5f - rand.nextFloat())*2;	
	            	particleData[writeIndex++] = (0.5f - rand.nextFloat())*2;    
            	}
            	particleData[writeIndex++] = (0.5f - rand.nextFloat())+0.5f;                
                // Only this slot's four floats are copied into the buffer; the position is then
                // reset to 0, the start of the array.
                particleBuffer.position(offsetStart);
                particleBuffer.put(particleData, offsetStart, 4);
                particleBuffer.position(0);
            }      
        }         
    }

    public void draw(float[] mvpMatrix, float x, float y, float direction, float orientation, float translateMultiplier)
    {
    	// Seconds since construction.
    	elapsedTime = (System.nanoTime() - startTime) / 1000000000.0f;
    	if (Math.abs(lastX - x) > 0.3f ||
    	    Math.abs(lastY - y) > 0.3f)
    	{
    	    // Movement alone is not enough; batches are also limited to one per 90 ms.
    	    if ((SystemClock.uptimeMillis() - lastSpawnTime) > 90)
    	    {
    	        spawnParticles(elapsedTime, 20);
    	        lastSpawnTime = SystemClock.uptimeMillis();
    	    }
    	}
    	// These are updated every frame, so the 0.3 threshold applies to movement per frame, not
    	// cumulative movement. Slow drags that move less than 0.3 per frame never spawn particles.
    	lastX = x;
    	lastY = y;
        GLES20.glUseProgram(program);        
        
        particleBuffer.position(0);
        // The stride is 16 bytes (four floats), and the buffer position sets each attribute's
        // starting float: 0 for size, 1 for the x and y pair, and 3 for the random value.
        GLES20.glVertexAttribPointer(sizeLocation, 1, GLES20.GL_FLOAT, false, 16, particleBuffer);       
        GLES20.glEnableVertexAttribArray(sizeLocation);        
        particleBuffer.position(1);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, particleBuffer);       
        GLES20.glEnableVertexAttribArray(positionLocation);        
        particleBuffer.position(3);
        GLES20.glVertexAttribPointer(randomLocation, 1, GLES20.GL_FLOAT, false, 16, particleBuffer);       
        GLES20.glEnableVertexAttribArray(randomLocation);     
        particleBuffer.position(4);
        GLES20.glVertexAttribPointer(angleLocation, 1, GLES20.GL_FLOAT, false, 16, particleBuffer);       
        GLES20.glEnableVertexAttribArray(angleLocation);                
        GLES20.glEnable(GLES20.GL_BLEND);
        
        	// GL_ONE as the destination factor makes blending additive, so overlapping sparkles
        	// brighten.
        	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);		
		GLES20.glUniform1i(textureLocation, 0); 
		
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);								
		
		// period comes from speed; the default speed of -0.75 gives 4.95. When speed is exactly
		// 4.2, period would be 0, so it is set to 0.1 to avoid dividing by zero.
		period = 4.2f - speed;
		if(period == 0.0f)
			period = 0.1f;
		// For example, direction+orientation = 99 with period 4.95 gives 90-20 = 70. Only the
		// upper end is limited, to 360.
		rotation = 90 - ((direction + orientation) / period);
		if(rotation >= 360)
			rotation = 360f;		
		// angle grows by 0.05 per frame and wraps at 360. It feeds u_time2, which drives the
		// colour shimmer, while rotation feeds u_time, which drives the size pulse.
		angle = angle + 0.05f;
		if(angle >= 360)
			angle = 0;
				        
		
		GLES20.glUniform1f(time2Location, angle);         		
		GLES20.glUniform1f(timeLocation, rotation);         		        
        // Every slot is drawn, including ones still holding their values from the constructor.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, particleCount);          
    }
}
