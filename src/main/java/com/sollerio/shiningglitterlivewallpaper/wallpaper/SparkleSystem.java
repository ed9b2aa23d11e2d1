/*
 * Prepares a layer of sparkle point sprites for OpenGL ES 2.0 in the constructor. It reads the
 * glitter size preference and uses one particle per source point, or 50 when no points are given.
 * It fills four floats per particle (size, x, y, random value) into a direct FloatBuffer and links
 * a shader with the point scale, pulse scale and alpha written in as literals. It then uploads one
 * of two bundled textures, chosen by alt. The constructor makes GLES20 calls, so it runs where a
 * GL context is current.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;

import com.sollerio.shiningglitterlivewallpaper.MainActivity;
import com.sollerio.shiningglitterlivewallpaper.R;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.model.PointSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class SparkleSystem 
{     

	int program;         
	float[] particleData;    
	/**
	 * Default count, used when no source points are given.
	 */
	int particleCount=50;
	float scale;
	Random rand = new Random();
	
	public SparkleSystem(Context context,float scalex, float alpha, float spread, boolean alt) {
		this(context, null, scalex, alpha, spread, alt);
	}
	
    public SparkleSystem(Context context,ArrayList<PointSource> points,float scalex, float alpha, float spread, boolean alt) {          	
    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	// The size bonus here is in quarters, a larger step than FlareSystem's fifteenths.
    	float sizeplus = pref.getInt("glitter_size", 0) / 4.0f;
    	if(points != null && points.size()>0)
    		particleCount = points.size();
    	particleData = new float[particleCount*4];
    	// scale divides the sprite sizes; it starts at 1.15, or 1.25 while the app is visible,
    	// before the density additions below.
    	scale = 1.15f;
    	if(MainActivity.isAppVisible)
    		scale = 1.25f;
    	
    	try{
	    	float density = context.getResources().getDisplayMetrics().density;
			// Densities are compared exactly; any other value, such as 3.0, adds nothing.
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
    	}catch(Exception e)
    	{
    		
    	}
    	
		// The pulse amplitude has a floor of 1.5. For example, spread 1 with scale 1.65 and no
		// size bonus gives about 0.61, which is raised to 1.5.
		float pulseScale = spread / scale +sizeplus;
		if(pulseScale < 1.5)
			pulseScale =  1.5f;
		
    	final float pointScale = scaleByDensity(scalex+sizeplus,context)/scale;
    
        // Per particle: size, x, y, random value
        for (int i = 0; i < particleCount; ++i) 
        {                
        	final int ptr = i * 4;
        	particleData[ptr + 0] = randomRange(0.1f, 0.99f);                
        	if(points != null && points.size() > 0)
        	{
        		int idx = rand.nextInt(points.size());
        		// Coordinates are mirrored through 1-2v and pushed 8% outward; for example, x 0.25
        		// becomes 0.54.
        		particleData[ptr + 1] = (1f - points.get(idx).getX()*2 )*1.08f;
        		particleData[ptr + 2] = (1f - points.get(idx).getY()*2 )*1.08f;
        	}else{
        		// Random clip-space coordinate in (-1, 1].
        		particleData[ptr + 1] = (0.5f-rand.nextFloat())*2;
        		particleData[ptr + 2] = (0.5f-rand.nextFloat())*2;
        	}
            // Random value in (0, 1].
            particleData[ptr + 3] = (0.5f - rand.nextFloat()) +0.5f;
        }                        
		    
		// Four bytes per float, in native byte order as GL reads it.
		FloatBuffer particleBuffer = ByteBuffer.allocateDirect(particleData.length * 4).order(ByteOrder.nativeOrder()).
                asFloatBuffer();                
		
		particleBuffer.put(particleData).position(0);

        // Point size is a_size*pointScale plus two sine terms: a_size*u_time2 with amplitude 20,
        // and a_size*u_time with amplitude 15*pulseScale. It is never less than a_size.
        final String vertexShader =
                    "attribute vec4 a_position;\n"+
                    "attribute float a_size;\n"+
                    "attribute float a_random;\n"+
                    "attribute float a_init_angle;\n"+
                    "uniform mediump float u_time;\n"+
                    "uniform float u_angle;\n"+
                    "uniform float u_time2;\n"+
                    "varying float u_init_opacity;\n"+ 
                    "varying float u_test;\n"+ 
                    " uniform mat4 u_mvpMatrix; \n"+
                    "void main()\n"+
                    "{\n"+
                    "u_init_opacity = sin(u_time*2.0);\n"+
                    "gl_PointSize =  a_size * "+ pointScale +" +  sin(a_size*u_time2)*20.0 +  sin(a_size*u_time)*15.0 *"+pulseScale+";\n"+
                    "u_test = gl_PointSize/"+pulseScale+";"+
                    "if(gl_PointSize < a_size){\n\tgl_PointSize = a_size;\n}\n"+
                    "gl_Position = a_position;\n"+			                    
					"gl_Position = u_mvpMatrix*gl_Position; \n"+	
                    "u_init_opacity =  a_random;\n"+
                    " gl_Position.w = 1.0;   }";

        // Output alpha is the constant alpha literal plus u_opacity times the texture alpha; the
        // RGB channels come straight from the texture.
        final String fragmentShader ="precision mediump float;"+
        							"uniform sampler2D s_texture; \n"+
        							"uniform float u_opacity;\n"+
        							"varying float u_init_opacity;\n"+ 
        							"varying float u_test;\n"+ 
									"void main()                                          \n" +
				                    "{                                                    \n" +
				                    "  vec4 color;                                     \n" +   
				                    "  color = texture2D( s_texture, gl_PointCoord );  \n" +
				                    "  color.a =  "+alpha+" + (u_opacity * color.a);                    \n" +
				                    "  gl_FragColor = color ;                      \n" +      
				                    "}                                                    \n";

        program = ShaderUtil.linkProgram(vertexShader, fragmentShader);
        GLES20.glGetAttribLocation(program, "a_position");              
        GLES20.glGetAttribLocation(program, "a_size");
        GLES20.glGetAttribLocation(program, "a_random");
        GLES20.glGetAttribLocation(program, "a_init_angle");
        GLES20.glGetAttribLocation(program, "s_texture"); 
        
        GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        GLES20.glGetUniformLocation(program, "u_time");
        GLES20.glGetUniformLocation(program, "u_time2");
        GLES20.glGetUniformLocation(program, "u_angle");
        GLES20.glGetUniformLocation(program, "u_opacity");
          
        // alt selects the colour sparkle image instead of the default one.
        int tex = R.drawable.kira4;
        if(alt)
        	tex = R.drawable.kira_color2;
        loadTexture(context, tex);
    }  
    
    /**
     * Uniform value in [min, max), using a new Random on each call.
     */
    public static float randomRange(float min, float max)
    {
    	Random rand = new Random();
    	return min+(rand.nextFloat()*(max-min));
    }
    
    /**
     * Decodes the resource at its native pixel size, uploads it with nearest filtering and returns
     * the texture name. It throws when glGenTextures yields 0.
     */
    public static int loadTexture(Context context, int resourceId) 
    {
        int[] texture = new int[1];
 
        GLES20.glGenTextures(1, texture, 0);
        if (texture[0] != 0) 
        {        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inScaled = false;
            final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resourceId, options);                         
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);
            
            // The pixels are already in the GL texture, so the bitmap can be recycled.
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
	 * Multiplies by the display density factor; for example, 1.5 becomes 2.25 on an hdpi screen.
	 */
	public static float scaleByDensity(float f, Context context) 
	{
		float density = context.getResources().getDisplayMetrics().density;
		return f * density;
	}
}
