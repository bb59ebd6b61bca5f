/*
 * Draws a 3D block puzzle with OpenGL ES 2.0: a target figure with its shadow and contour, the
 * blocks already placed on it, a scrolling strip of spare blocks, and textured buttons in a top
 * bar. onSurfaceCreated builds three shader programs and six textures, and onSurfaceChanged sets
 * the projection and calls initAllSizes, which derives the figure magnifier and the container
 * scale from engine bounds and block sizes. updateEye rebuilds the user-rotated view, and
 * onDrawFrame snapshots it, queries shader handles into shared fields and sets a model matrix
 * before each draw helper call. The helpers read those shared handle fields, so each one only
 * works after the matching program's handles were queried in the same frame.
 */
package com.evvabex.blocks3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls the three Renderer callbacks on its GL thread, while public methods such as
 * updateEye and initView and the plain fields can be changed from whoever holds the renderer.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Surface size in pixels, stored by onSurfaceChanged and used in onDrawFrame to turn the
	 * engine's pixel button layout into world units.
	 */
	int screenWidth;
	int screenHeight;

	/**
	 * Scratch model matrix, reset from identity before every draw and also used for the
	 * light-position math; the draw helpers read it, so it must be rebuilt right before each call.
	 */
	float[] mModelMatrix = new float[16];
	/**
	 * User-rotated camera; updateEye swaps in a new array reference instead of writing into this
	 * one.
	 */
	float[] mViewMatrix = new float[16];

	/**
	 * Scratch array that updateEye fills before swapping it with mViewMatrix.
	 */
	float[] mTmpViewMatrix = new float[16];
	/**
	 * Per-frame copy of mViewMatrix read by drawBigBlock and drawBigHolloBlock, so an updateEye
	 * call during a frame cannot mix two views in one frame.
	 */
	float[] mRendViewMatrix = new float[16];
	/**
	 * Plain look-at camera with no user rotation, set by updateFixView; the container strip,
	 * buttons, small blocks and mLightPosInEyeSpace2 all use it.
	 */
	float[] mContainerViewMatrix = new float[16];
	/**
	 * Set by updateFixView to the same look-at as mContainerViewMatrix.
	 */
	float[] mFixViewMatrix = new float[16];
	/**
	 * Perspective frustum built by onSurfaceChanged from the surface aspect ratio.
	 */
	float[] mProjectionMatrix = new float[16];
	/**
	 * Reused by each draw helper: it first holds view times model, uploaded as u_MVMatrix, then
	 * projection times that, uploaded as u_MVPMatrix.
	 */
	float[] mMVPMatrix = new float[16];
	
	
	 final int mBytesPerFloat = 4;
	 
	 /**
	  * Floats per vertex for each attribute buffer, passed as the size argument of
	  * glVertexAttribPointer; colors are RGBA, hence 4.
	  */
	 final int mPositionDataSize = 3;
	 final int mColorDataSize = 4;
	 final int mNormalDataSize = 3;
	 final int mTextureCoordinateDataSize = 2;

	/**
	 * Light for the blocks drawn with the rotated view, recomputed at the start of the block pass
	 * in every onDrawFrame call.
	 */
	private final float[] mLightPosInEyeSpace1 = new float[4];
	/**
	 * Light for drawBigBlockInContainer, computed only in initContainerSizes through
	 * mContainerViewMatrix, so it keeps its value until sizes are rebuilt.
	 */
	private final float[] mLightPosInEyeSpace2 = new float[4];
	private final float[] mLightPosInModelSpace = new float[4];
	private final float[] mLightPosInWorldSpace = new float[4];
	
	
	/** This is a handle to our cube shading program. */ 
		int mContainerProgramHandle;
	    
	    /**
	     * Linked from the per_pixel_*_tex_and_light shaders with a_Position and a_Color bound;
	     * onDrawFrame uses it for the top bar, the dark blocks, the container strip and the
	     * arrows.
	     */
	    int mColorProgramHandle;

	    /**
	     * Linked from the per_pixel shaders with a_Position and a_TexCoordinate bound; only the
	     * button pass uses it.
	     */
	    int mTexProgramHandle;

	    /**
	     * Quad mesh shared by the top bar, containers and buttons; callers draw 6 vertices
	     * starting at vertex 0 or vertex 6.
	     */
	    FloatBuffer mBlockContainerPositions;
	   
	    FloatBuffer mBlockContainerColors;
	    FloatBuffer mBlockDarkContainerColors;
	    FloatBuffer mBlockHighlightedContainerColors;
	    /**
	     * Attribute and uniform locations are queried again in onDrawFrame whenever the program
	     * changes; mNormalHandle and mLightPosHandle are only ever queried from
	     * mContainerProgramHandle, so the helpers that use them must run in the block pass.
	     */
	    private int mColorHandle;
	    private int mNormalHandle;
	    int mTextureUniformHandle;
	    int mTextureCoordinateHandle;
	    
	    /**
	     * Arrow mesh; drawContainerTriangle draws 9 vertices from vertex 0 for the right arrow and
	     * from vertex 9 for the left one.
	     */
	    FloatBuffer mArrowPositions;
	    FloatBuffer mBlockTraingContainerColors;
	    FloatBuffer mBlockTraingHighlightedContainerColors;
	    
	    /**
	     * Texture coordinates that pair vertex by vertex with mBlockContainerPositions for the
	     * buttons.
	     */
	    FloatBuffer mCubeTextureCoordinates;
	    
	    /**
	     * Mesh slots: index blockCount holds the target figure, and each block i has two meshes,
	     * slot i and slot blockCount+1+i. The highest slot used is 2*blockCount, so with 32 slots
	     * blockCount can be at most 15.
	     */
	    FloatBuffer[] mBlockPositions = new FloatBuffer[32];
	    FloatBuffer[] mBlockColors = new FloatBuffer[32];
	    /**
	     * Alternative colors for the same positions, used only by drawBigHolloBlock for hints and
	     * the hollo outline.
	     */
	    FloatBuffer[] mBlockHolloColors = new FloatBuffer[32];
	    FloatBuffer[] mBlockNormals = new FloatBuffer[32];

	    /**
	     * For each mesh, [0] is the vertex where its second section begins and [1] its total
	     * vertex count. For the figure the first section is drawn as the shadow and the rest as
	     * the contour; for block i, faceCounts[i] is used with both slot i and slot
	     * blockCount+1+i.
	     */
	    int[][] faceCounts = new int[32][2];
	    
	    int absCount;
	    /**
	     * Number of puzzle blocks; it is also the figure's slot index in every per-mesh array.
	     */
	    int blockCount;
	    
	    /**
	     * Button textures in button order: index i here is the i-th button in onDrawFrame's button
	     * loop, where indices 4 and 5 get extra visibility checks.
	     */
	    int[] texRes = new int[] {
				R.drawable.undo, R.drawable.redo, R.drawable.reset, R.drawable.help, R.drawable.next, R.drawable.prev}; 
	    /**
	     * GL texture names returned by TextureHelper.loadTexture, in texRes order.
	     */
	    private int[] mTextureDataHandle = new int[6];

	    /** This will be used to pass in the transformation matrix. */
	    int mMVPMatrixHandle;       
	    /** This will be used to pass in the modelview matrix. */        
	    int mMVMatrixHandle;                                 
	    /** This will be used to pass in the light position. */        
	    private int mLightPosHandle;     
	    
	    /** This will be used to pass in model position information. */
	    int mPositionHandle;           
	    
		// Middle of blocks
		float[][] bMidCoords = new float[32][3];
		float[][] bMinCoords = new float[32][3];
		float[][] bMaxCoords = new float[32][3];
		
		
		// sizeX = maxX - minX, sizeY = maxY - minY
		float[][] bSizeCoords = new float[32][3];
		int[] blockCubeCounts = new int[32];
		
		int[][] bMeshLimits = new int[32][2];
		
		float[] bminR = new float[32];
		float[] bmaxR = new float[32];
		
		
		// real coordinates
		float[][] bRealCoords = new float[32][3];

	    /**
	     * u_Ref_Position and u_Ref_normal describe the reflection plane built from container2Z,
	     * and the ones ending in 2 the plane built from topBar2Z; per the comments in onDrawFrame,
	     * a multiplier of -1 turns a mirror on and 1 turns it off.
	     */
	    int mRefPositionHandle;                   
	    
	    int mRefNormalHandle;
	    private int mRefPositionHandle2;                   
	    
	    private int mRefNormalHandle2;
	    
	    /**
	     * Location of u_Multiplier in whichever program is current; in the texture program it
	     * carries 0.5 for a touched button and 1 otherwise.
	     */
	    int mMultiplierHandle;

	    private int mMultiplierHandle2;
	    /**
	     * Location of u_ColorMultiplier in the block program: 1 for normal color, 0.6 for the
	     * lower part of a container block, 1.5 for the brighter slot of a placed or lifted block.
	     */
	    int mColorMultiplierHandle;
  
		/**
		 * World positions for hint outlines; they are divided by lMagnifier before the magnifier
		 * scale, so the outline lands at these coordinates whatever the magnifier is.
		 */
		float[][] bFinishCoords = new float[32][3];	
		/**
		 * True when block i sits on the figure: it is then drawn at bRealCoords, and its container
		 * slot shows slot i brightened instead of its full mesh.
		 */
		boolean[] bPlaced = new boolean[32];
		
		/**
		 * Used to read shader text from raw resources and to load textures.
		 */
		final Context mActivityContext;

		/**
		 * When holloOn is set, block holloI is drawn as an outline at world position holloCoords.
		 */
		boolean holloOn = false;
		int holloI;
		float[] holloCoords = new float[3];
		/**
		 * With engine.moving, a lifted placed block is drawn at world (movingL, movingP, movingR)
		 * through the container camera instead of at bRealCoords.
		 */
		boolean movingLPR = false;
		float movingL = 0;
		float movingR = 0;
		float movingP = 0;
		
		/**
		 * Supplies bounds, level, hints and button layout; onDrawFrame reads it without a null
		 * check, so it must be set before showContent becomes true.
		 */
		GameEngine engine;

		/**
		 * Initialize the model data.
		 */
		 public GameRenderer(final Context activityContext)
		{        
			 mActivityContext = activityContext;		
			 // Receives this renderer before onSurfaceCreated has run.
			 MeshData.initData(this);
			 showContent=false;
			 displaying = false;
			 
		}  
		 
		 /**
		  * Until showContent is true, onDrawFrame only clears the screen; displaying is true from
		  * that check until the end of a fully drawn frame.
		  */
		 boolean showContent = false;
		 boolean displaying = false;
		 
	 	/************************ Shader Source Code*******************************************/ 
	 	/**
	 	 * Retrieves our vertex shader from the raw resource.	
	 	 * @return The vertex shader as a String.
	 	 */
	 	protected String getVertexShader()
	 	{
	 		// Linked into mTexProgramHandle, the program used for buttons.
	 		return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.per_pixel_vertex_shader);
	 	}	 	
	 	
	 	/**
	 	 * Retrieves our fragment shader from the raw resource.	
	 	 * @return The fragment shader as a String.
	 	 */
	 	protected String getFragmentShader()
	 	{
	 		return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.per_pixel_fragment_shader);
	 	}	

	 	/**
	 	 * Retrieves our container vertex shader from the raw resource.	
	 	 * @return The vertex shader as a String.
	 	 */
	 	protected String getColorVertexShader()
	 	{
	 		// Linked into mContainerProgramHandle, the program used for all blocks, which also
	 		// binds a_Normal.
	 		return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.color_vertex_shader);
	 	}	 	
	 	
	 	/**
	 	 * Retrieves our container fragment shader from the raw resource.	
	 	 * @return The fragment shader as a String.
	 	 */
	 	protected String getColorFragmentShader()
	 	{
	 		return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.color_fragment_shader);
	 	}	

	 	/**
	 	 * Retrieves our vertex shader from the raw resource.	
	 	 * @return The vertex shader as a String.
	 	 */
	 	String getColorVertexShader2()
	 	{
	 		// Linked into mColorProgramHandle, the program used for the bar, containers and
	 		// arrows.
	 		return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.per_pixel_vertex_shader_tex_and_light);
	 	}	 	
	 	
	 	/**
	 	 * Retrieves our fragment shader from the raw resource.	
	 	 * @return The fragment shader as a String.
	 	 */
	 	protected String getColorFragmentShader2()
	 	{
	 		return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.per_pixel_fragment_shader_tex_and_light);
	 	}  	 	
	 	
		/**
		 * Runs for each new GL context; every program and texture handle from an earlier context
		 * is replaced here, so draw code must not run before it.
		 */
		@Override
		public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
		{
		    // Set the background clear color to black.
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			// Use culling to remove back faces.
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			// Depth test and culling are toggled per pass in onDrawFrame, which turns both on
			// again at the end of a drawn frame.
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			
			// Set the view matrix. This matrix can be said to represent the camera position.
			Matrix.setLookAtM (mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
			// The fixed view starts from the same camera; updateFixView later rebuilds it with the
			// current eyeY.
			Matrix.setLookAtM (mFixViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
			
			// compile container vertex shader//	
		    final String mColorVertexShader = getColorVertexShader();     		
		    // Attribute names bound at link time must match the ones onDrawFrame queries with
		    // glGetAttribLocation for each program.
		    final int mColorVertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, mColorVertexShader);
			
			// compile container fragment shader//
		    final String mColorFragmentShader = getColorFragmentShader();     		
		    final int mColorFragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, mColorFragmentShader);
				
		    // link the vertex and fragment shader together into a program//
		    mContainerProgramHandle = ShaderHelper.createAndLinkProgram(mColorVertexShaderHandle, mColorFragmentShaderHandle, 
		    		new String[] {"a_Position", "a_Color", "a_Normal"});                                            		    
		    
			// compile vertex shader//	
		    final String mColorVertexShader2 = getColorVertexShader2();     		
		    final int mColorVertexShaderHandle2 = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, mColorVertexShader2);
			
			// compile fragment shader//
		    final String mColorFragmentShader2 = getColorFragmentShader2();     		
		    final int mColorFragmentShaderHandle2 = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, mColorFragmentShader2);
				
		    // link the vertex and fragment shader together into a program//
		    mColorProgramHandle = ShaderHelper.createAndLinkProgram(mColorVertexShaderHandle2, mColorFragmentShaderHandle2, 
		    		new String[] {"a_Position", "a_Color"});                                            		    
		    

		    // compile vertex shader//	
		    final String mVertexShader = getVertexShader();     		
		    final int mVertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, mVertexShader);
			
			// compile fragment shader//
		    final String mFragmentShader = getFragmentShader();     		
		    final int mFragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShader);
				
		    // link the vertex and fragment shader together into a program//
		    mTexProgramHandle = ShaderHelper.createAndLinkProgram(mVertexShaderHandle, mFragmentShaderHandle, 
		    		new String[] {"a_Position",  "a_TexCoordinate"});                                            		    
		    
		    
		    // Mipmaps are generated for whatever texture loadTexture leaves bound to
		    // GL_TEXTURE_2D; drawBlockContainerWithTex samples with GL_LINEAR_MIPMAP_NEAREST,
		    // which needs them.
		    for (int i=0; i<6; i++) {

		    	mTextureDataHandle[i] = TextureHelper.loadTexture(mActivityContext, texRes[i]);
		    	GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		    }        		    
		    
		}

		
		/**
		 * Called after creation and on every resize; it must run before any frame is drawn, since
		 * the projection and sizes come from here.
		 */
		@Override
		public void onSurfaceChanged(GL10 glUnused, int width, int height) 
		{
			// Set the OpenGL viewport to the same size as the surface.
			GLES20.glViewport(0, 0, width, height);

			// Create a new perspective projection matrix. The height will stay the same
			// while the width will vary as per aspect ratio.
			final float ratio = (float) width / height;
			// Height spans -1..1 and width scales with aspect: a 1080x1920 surface gives ratio
			// 0.5625, so left and right are ±0.5625.
			final float left = -ratio;
			final float right = ratio;
			final float bottom = -1.0f;
			final float top = 1.0f;
			final float near = 1.0f;
			// Anything nearer than 1 or farther than 60 units from the eye is clipped; the eye
			// sits at eyeY, 12 by default, above the origin.
			final float far = 60.0f;

			screenWidth = width;
			screenHeight = height;
			
			Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
			
			// Does nothing while engine is null, so sizes keep their defaults until initAllSizes
			// is called again with an engine.
			initAllSizes();
		} 		
			
		/**
		 * Picks scaleMContainer so the largest block fits a container slot, then derives slot
		 * spacing, scroll range, the eye offset and the second light position.
		 */
		void initContainerSizes() {
			float cwidth = engine.container2X-engine.container1X;
			float cheight = engine.container1Z - engine.container2Z;
			
			// find maximum of blocks in scale 1
			//horMaxSize = maximum possible size of block in horizontal view  
			//vertMaxSize = maximum possible size of block in vertical view   
			//maxSize = maximum possible overall size  
			float maxSize=0;
			
			for (int i=0; i<blockCount; i++) {
				// Footprint is the larger of the X and Y extents plus one; height is Z extent plus
				// one plus a third of the footprint, as a block seen tilted also shows part of its
				// top.
				float horWidth = bSizeCoords[i][0]; 
				if (horWidth < bSizeCoords[i][1]) horWidth = bSizeCoords[i][1];
				horWidth+=1;
				float vertHeight = bSizeCoords[i][2]+1;

				//vertical view
				vertHeight +=horWidth/3;
				float thisVertSize = vertHeight*(1f);
				//horizontal view
				float thisHorSize = horWidth*(1f);
				//combine and check against maximum	
				if (maxSize<thisVertSize) maxSize=thisVertSize;
				// Example: block size (2,1,1) gives horWidth 3 and vertHeight 2+3/3 = 3, so
				// maxSize 3; with no blocks maxSize stays 0 and the float division below gives
				// infinity.
				if (maxSize<thisHorSize) maxSize=thisHorSize;
			}
			maxSize/=1.0f;
		
			// find desired maximum size on screen
			float vertMaxHeight = cheight * 6f/10f;
			// A slot may use 60% of the container height or a quarter of its width, whichever is
			// smaller.
			float horMaxWidth = 2f*cwidth/8;
			float maxSize2=horMaxWidth;
			if (maxSize2>vertMaxHeight) maxSize2=vertMaxHeight;
			
			// find equivalent container scale
			scaleMContainer = maxSize2/(2f*maxSize);
			// In scaled units, so the world spacing lContainerdiff*scaleMContainer is 14/48 of
			// cwidth for any block size; with cwidth 8 and scale 0.333, diff is 7, about 2.33
			// world units.
			lContainerdiff = 14f*cwidth/16f/3f/scaleMContainer;
			// With the same numbers this is 8/0.333 = 24 scaled units.
			maxScrollDist = cwidth/scaleMContainer;
					
			
			// Matches the non-animating start offset -lContainerdiff*(lContainerIndex+1) used in
			// onDrawFrame for index 0.
			lContaineroffset = -lContainerdiff;
			lContainerIndex = 0;
			containerAnimating = false;

			// position the eye so that container fits on screen (considering offset)  
			float btheight = (engine.topBar2Z-engine.topBar1Z);
			// Shifts the eye by half the container height minus the top bar height, so the view
			// centers on the area below the bar.
			eyeYoffset = -((cheight-btheight)/2f);

			// Needed for light calc
			Matrix.setIdentityM(mModelMatrix, 0);
			
			// Same rotation and translation order as the light setup in onDrawFrame, but with
			// eyeYoffset and the fixed camera instead of the rotated view.
			Matrix.rotateM(mModelMatrix, 0, -zangle, 0.0f, 0.0f, 1.0f);
			Matrix.rotateM(mModelMatrix, 0, -xangle, 1.0f, 0.0f, 0.0f);
			Matrix.translateM (mModelMatrix, 0, eyedisp, eyeY, eyeYoffset);
			
			// The translation column of the model matrix becomes the light position, which is then
			// transformed by the same matrix.
			for (int i=0; i<4;i++) mLightPosInModelSpace[i] = mModelMatrix[i + 12];
			Matrix.multiplyMV(mLightPosInWorldSpace, 0, mModelMatrix, 0, mLightPosInModelSpace, 0);
			// Only drawBigBlockInContainer uses this light.
			Matrix.multiplyMV(mLightPosInEyeSpace2, 0, mContainerViewMatrix, 0, mLightPosInWorldSpace, 0);
			 			

			// Engine flag raised after sizes change; it is not read here.
			engine.viewRefreshed = true;

			// Rebuilds mViewMatrix so it includes the new eyeYoffset.
			updateEye(0,0,0,0);
			
			
		}
		
		/**
		 * World size of one scaled unit for container blocks; initContainerSizes sets it.
		 */
		float scaleMContainer = 1f;
		/**
		 * Figure magnification set by initAllSizes, with magnifierI kept as its reciprocal.
		 */
		float magnifier = 0.5f;
		float magnifierI = 1f/magnifier;
		

		
		/**
		 * Measures the figure at the default eye height, sets magnifier, restores the eye, then
		 * sizes the container; engine.initPositions is called once, or twice when eyeY differed
		 * from 12.
		 */
		void initAllSizes() {
			if (engine == null) return;
			//store current eyeY
			float tmpEyeY = eyeY;
				
			// Measurement runs with eyeY fixed at 12, so the magnifier does not depend on the
			// current eye height.
			eyeY = 12f;
			updateEye(0,0,0,0);
			
			updateFixView();
			
			// Runs after both view matrices were rebuilt for the measuring eye height.
			engine.initPositions();
			
			float cwidth = engine.container2X-engine.container1X;

			// Slot blockCount holds the whole figure, so these are the figure's extents.
			float horMaxSize = bSizeCoords[blockCount][0]; 
			if (horMaxSize < bSizeCoords[blockCount][1]) horMaxSize = bSizeCoords[blockCount][1];
			horMaxSize+=1;
			float vertMaxSize = bSizeCoords[blockCount][2];
			vertMaxSize+=1;

			// how much we can zoom to fit the screen
			float maxHeight = engine.container2Z-engine.topBar2Z;
			
			
			// Example: maxHeight 10, vertMaxSize 3 gives 10/3*2/7.2 ≈ 0.93; cwidth 8, horMaxSize 4
			// gives 8/4*2/9 ≈ 0.44, so magnifier ≈ 0.44 and magnifierI = 2.25.
			float localMag1 = (maxHeight/vertMaxSize)*2f/7.2f; 
			// Levels 68 to 492 inclusive divide by 8.5 instead of 7.2, which gives them a smaller
			// height-based magnifier.
			if (engine.level>=68 && engine.level <=492)  localMag1 = (maxHeight/vertMaxSize)*2f/8.5f;
			float localMag2 = (cwidth/horMaxSize)*2f/9.0f;
			magnifier = Math.min(localMag1, localMag2);
			magnifierI = 1f/magnifier;
			
			
			//restore eyeY
			if (eyeY != tmpEyeY) {
				eyeY = tmpEyeY;
				updateEye(0,0,0,0);

				updateFixView();
	
				engine.initPositions();

			}
			// container sizes
			initContainerSizes();
			
		}		

		/**
		 * Rotation angles in degrees, accumulated by updateEye and read once per frame.
		 */
		float xangle = 0;
		float zangle = 0;
		float eyedisp = 0;
		float eyeYoffset = 0;

		// Position the eye above the origin.
		final float eyeX = 0f;
		/**
		 * Eye at (0, eyeY, 0) looking down toward (0, -5, 0); eyeY is the only camera value that
		 * changes.
		 */
		float eyeY = 12.0f;
		final float eyeZ = 0f;

		// We are looking toward the distance
		final float lookX = 0f;
		final float lookY = -5.0f;
		final float lookZ = 0f;

		// Set our up vector. This is where our head would be pointing were we holding the camera.
		final float upX = 0f;
		final float upY = 0f;
		/**
		 * With up pointing along -Z, world Z grows downward on screen.
		 */
		final float upZ = -1f;

		/**
		 * Uniform scale applied last in updateEye.
		 */
		float scale = 1;

		/**
		 * Resets the view to zangle -20, xangle 40 and rebuilds the matrix; the deltas of zero
		 * only trigger the rebuild.
		 */
		public void initView() {
			zangle = -20;
			xangle = 40;
			eyedisp = 0;
			scale = 1;
			updateEye(0,0,0,0);
		}

		/**
		 * Both matrices get the same plain look-at with the current eyeY; the container camera
		 * therefore follows eyeY but never the user angles.
		 */
		void updateFixView() {
			Matrix.setLookAtM (mFixViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
			Matrix.setLookAtM(mContainerViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
		}		
		
	    /**
	     * Adds the deltas to the stored angles, scale and displacement, then rebuilds the view
	     * from scratch, so calling it with zeros just refreshes the matrix.
	     */
	    public void updateEye(float xdiff, float ydiff, float scalediff, float eyediff) {
	    	zangle += ydiff;
	    	xangle += xdiff;
	    	scale += scalediff;
	    	eyedisp += eyediff;

			// Set the view matrix. This matrix can be said to represent the camera position.
			Matrix.setLookAtM (mTmpViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
			
    		// Displacement is applied before the rotations, so it moves the scene along the
    		// camera-facing axes rather than the rotated ones.
    		Matrix.translateM(mTmpViewMatrix, 0, eyedisp, 0, eyeYoffset);

			// Rotation about X then Z, both after the translation, so the scene turns about its
			// own origin.
			Matrix.rotateM(mTmpViewMatrix, 0, xangle, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(mTmpViewMatrix, 0, zangle, 0.0f, 0.0f, 1.0f);

			
			Matrix.scaleM(mTmpViewMatrix, 0, scale, scale, scale);

			
			//swap buffers
			float[] dummy = mViewMatrix;
			// Swapping references means mViewMatrix always names a fully built matrix; the old
			// array becomes scratch for the next call.
			mViewMatrix = mTmpViewMatrix;
			mTmpViewMatrix = dummy;
	    }		
		
	    /**
	     * When false, the bar, containers, container blocks and buttons are skipped and the lifted
	     * block is not drawn from the container.
	     */
	    boolean showContainer = true;
	    
	    /**
	     * Distance between container slots in scaled units, set by initContainerSizes.
	     */
	    float lContainerdiff = 0;
	    float maxScrollDist = 1f;
	    
	    /**
	     * Start offset of slot 0 used while containerAnimating is true; otherwise it is derived
	     * from lContainerIndex.
	     */
	    float lContaineroffset = 0;
	    int lContainerIndex = 0;

	    /**
	     * Height of the two dark blocks above the bar plane, in units with Y scale 1.
	     */
	    float blockerY = 6f;
		
		/**
		 * Draws in passes: color program for bar and containers, block program for figure and
		 * blocks, texture program for buttons; each pass sets GL state and uniforms the next one
		 * may change.
		 */
		@Override
		public void onDrawFrame(GL10 glUnused) 
		{	
			// The screen is cleared even when content is hidden, so a blank frame shows.
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

			if (!showContent) return;
			displaying = true;
			
			
			// While zooming, zoomFactor multiplies the magnifier; otherwise lZoom is forced to 1
			// so bRealCoords are used as stored.
			float lMagnifier = magnifier;			// default magnification
			
			float lZoom = zoomFactor;
				
			if (zooming) lMagnifier *= lZoom;
			else lZoom = 1;

			float lMagnifierI = 1f/lMagnifier;
			
			// Values that other code may change are copied once so the whole frame uses one
			// consistent set.
			boolean lShowContainer = showContainer;

			float betax = xangle;
			float betaz = zangle;
			int lLiftedIndex = liftedIndex;
			 	
			// copy viewMatrix to render matrix (prevents changes while rendering)
			for (int i=0; i<16; i++) mRendViewMatrix[i]=mViewMatrix[i];
			
			// Container height is container1Z minus container2Z, since larger Z lies lower on
			// screen.
			float cwidth = engine.container2X-engine.container1X;
			float cheight = engine.container1Z - engine.container2Z;
			float ccenz2 = (engine.container1Z + engine.container2Z);
			float cdist = ccenz2/2f;
			// The model is scaled by cheight/2 in Z before the translation, so 2*cdist/cheight
			// lands at cdist; example container1Z 10, container2Z 4 gives cdist 7, ddist 2.33,
			// times 3 equals 7.
			float ddist = 2*cdist/cheight;
			
			float twidth = engine.topBar2X-engine.topBar1X;
			float theight = engine.topBar2Z - engine.topBar1Z;
			float tcenz2 = (engine.topBar2Z + engine.topBar1Z);
			float tdist = tcenz2/2f;
			// Same trick for the top bar, scaled by theight/2.
			float tddist = 2*tdist/theight;
			
			// Set program handles. These will later be used to pass in values to the program for containers
			GLES20.glUseProgram(mColorProgramHandle);
			// Locations are queried every frame into the shared fields the helpers read, after
			// switching program.
			mMVPMatrixHandle = GLES20.glGetUniformLocation(mColorProgramHandle, "u_MVPMatrix");
			mRefPositionHandle = GLES20.glGetUniformLocation(mColorProgramHandle, "u_Ref_Position");
			mRefNormalHandle = GLES20.glGetUniformLocation(mColorProgramHandle, "u_Ref_normal");
			mMultiplierHandle = GLES20.glGetUniformLocation(mColorProgramHandle, "u_Multiplier");
			mMVMatrixHandle = GLES20.glGetUniformLocation(mColorProgramHandle, "u_MVMatrix");

			mPositionHandle = GLES20.glGetAttribLocation(mColorProgramHandle, "a_Position");
		    mColorHandle = GLES20.glGetAttribLocation(mColorProgramHandle, "a_Color");
			
		    mRefPositionHandle2 = GLES20.glGetUniformLocation(mColorProgramHandle, "u_Ref_Position2");
			mRefNormalHandle2 = GLES20.glGetUniformLocation(mColorProgramHandle, "u_Ref_normal2");
			mMultiplierHandle2 = GLES20.glGetUniformLocation(mColorProgramHandle, "u_Multiplier2");
			
			// Mirror reference
			GLES20.glUniform3f(mRefPositionHandle, 0f, -engine.container2Z, -eyeY);
			// First plane from container2Z, second from topBar2Z, both built with eyeY.
			GLES20.glUniform3f(mRefNormalHandle, 0.0f, eyeY, -engine.container2Z);
			GLES20.glUniform3f(mRefPositionHandle2, 0f, -engine.topBar2Z, -eyeY);
			GLES20.glUniform3f(mRefNormalHandle2, 0.0f, eyeY, -engine.topBar2Z);
			// The top bar is drawn with both mirrors on.
			GLES20.glUniform1f(mMultiplierHandle, -1f);									// enable mirror							
			GLES20.glUniform1f(mMultiplierHandle2, -1f);									// enable mirror							

			// top bar
			if (lShowContainer) {
				 
				Matrix.setIdentityM(mModelMatrix, 0);
				
				// Stretches the quad to the bar width and height, assuming it spans -1..1 before
				// scaling.
				Matrix.scaleM(mModelMatrix, 0, twidth/2f,1f, theight/2f);
				
				Matrix.translateM(mModelMatrix, 0, 0, 0, tddist);
				
				// Vertices 0 to 5 of the quad mesh.
				drawBlockContainer(0);
			}
			
			
			// Mirrors stay off for the rest of this pass.
			GLES20.glUniform1f(mMultiplierHandle, 1f);									// disable mirror							
			GLES20.glUniform1f(mMultiplierHandle2, 1f);									// disable mirror							

			
			float ibwidth = engine.containerBlock2X-engine.containerBlock1X;
			float ibheight = engine.containerBlock1Z-engine.containerBlock2Z;
			float ibzcen2 =(engine.containerBlock1Z+engine.containerBlock2Z);
			float ibzdist = ibzcen2/2f;
			// Z translation in scaled units, as with ddist.
			float ibzdispFac = 2*ibzdist/ibheight;
			
			// containerblock
			if (lShowContainer) {
				 
				Matrix.setIdentityM(mModelMatrix, 0);
				
				// X scale is ibwidth/32, so each dark block is a sixteenth of the inner width if
				// the quad spans -1..1.
				Matrix.scaleM(mModelMatrix, 0, ibwidth/16f/2f,1f, ibheight/2f);
				
				float ibxspace = (0.1875f+0.75f)*ibwidth/2f*2f;
				// Always 15 scaled units whatever ibwidth is: 0.9375*ibwidth divided by ibwidth
				// times 16; at X scale ibwidth/32 that is 0.46875*ibwidth in world units.
				float ibxspac2 = ibxspace/ibwidth*16f;
				// First dark block on the right at height blockerY.
				Matrix.translateM(mModelMatrix, 0, ibxspac2, blockerY, ibzdispFac);
				
				drawDarkBlockContainer();

				// Moves 30 scaled units back to the mirrored position on the left.
				Matrix.translateM(mModelMatrix, 0, -ibxspac2*2f, 0, 0);
				drawDarkBlockContainer();
			}

	    	// Container parts are blended additively with depth and culling off, so overlapping
	    	// layers add their colors in any draw order.
	    	GLES20.glDisable(GLES20.GL_CULL_FACE);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);

			/////////////////////// BLEND /////////////////////////////
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			
			if (lShowContainer) {
				 
				Matrix.setIdentityM(mModelMatrix, 0);
				// Background covers 87.5% of the container width.
				Matrix.scaleM(mModelMatrix, 0, 0.875f*cwidth/2f,1f, cheight/2f);
				
				Matrix.translateM(mModelMatrix, 0, 0, 0, ddist);
				
				drawBlockContainer(0);
			}
		    
			
			if (lShowContainer) {
			
				Matrix.setIdentityM(mModelMatrix, 0);
				// X scale cwidth/16, so a translation of 16 units equals cwidth in world units.
				Matrix.scaleM(mModelMatrix, 0, cwidth/16f,1f, cheight/2f);
				
				// Equals 8 scaled units, placing this quad at the right edge, x = cwidth/2.
				Matrix.translateM(mModelMatrix, 0, cwidth/2f*(16f/cwidth), 0, ddist);
				
				// index of the first container block currently in view
				int approxContIndex = -Math.round(lContaineroffset/lContainerdiff)-1;
				// A right arrow shows while blocks remain to the right, e.g. indices 0 to 2 when
				// blockCount is 6; otherwise a plain quad is drawn from vertex 6 while animating
				// or vertex 0 when still.
				if (approxContIndex<blockCount-3) {
					drawContainerTriangle(0, highlightedRTraingle);
				} else {						
					if (containerAnimating) drawBlockContainer(6);
					else drawBlockContainer(0);	
				}
				
				// Moves 16 units left, to x = -cwidth/2.
				Matrix.translateM(mModelMatrix, 0, -cwidth * (16f/cwidth), 0, 0);
				// A left arrow, from vertex 9, shows while the strip is scrolled past slot 0.
				if (approxContIndex> 0) {
					drawContainerTriangle(9, highlightedLTraingle);
				} else {						
					if (containerAnimating) drawBlockContainer(6);
					else drawBlockContainer(0);	
				}

			}			    
				
			/////////////////////////////////////////////////////////
			/// BIG BLOCKS
			
			// Set the program to our cube shader program
		    GLES20.glUseProgram(mContainerProgramHandle);
		    
		    // Set program handles for cube drawing.
		    mMVPMatrixHandle = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_MVPMatrix");
		    // Block program handles; only this program provides a_Normal and u_LightPos for
		    // drawBigBlock.
		    mMVMatrixHandle = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_MVMatrix");
		    mPositionHandle = GLES20.glGetAttribLocation(mContainerProgramHandle, "a_Position");
	        mLightPosHandle = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_LightPos"); 
	        mColorHandle = GLES20.glGetAttribLocation(mContainerProgramHandle, "a_Color");
	        mNormalHandle = GLES20.glGetAttribLocation(mContainerProgramHandle, "a_Normal");
			
			mRefPositionHandle = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_Ref_Position");
			mRefNormalHandle = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_Ref_normal");
			mMultiplierHandle = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_Multiplier");
			mColorMultiplierHandle = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_ColorMultiplier");

			mRefPositionHandle2 = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_Ref_Position2");
			mRefNormalHandle2 = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_Ref_normal2");
			mMultiplierHandle2 = GLES20.glGetUniformLocation(mContainerProgramHandle, "u_Multiplier2");
			
			// Mirror reference
			GLES20.glUniform3f(mRefPositionHandle, 0f, -engine.container2Z, -eyeY);
			GLES20.glUniform3f(mRefNormalHandle, 0.0f, eyeY, -engine.container2Z);
			GLES20.glUniform1f(mMultiplierHandle, -1f);									// enable mirror							
			GLES20.glUniform3f(mRefPositionHandle2, 0f, -engine.topBar2Z, -eyeY);
			GLES20.glUniform3f(mRefNormalHandle2, 0.0f, eyeY, -engine.topBar2Z);
			// For blocks only the container2Z plane can be enabled; the top bar plane stays off.
			GLES20.glUniform1f(mMultiplierHandle2, 1f);									// disable mirror							
			// Color multiplier starts at 1 and is changed only for container blocks below.
			GLES20.glUniform1f(mColorMultiplierHandle, 1f);								// No color difference	

			Matrix.setIdentityM(mModelMatrix, 0);
			
			Matrix.rotateM(mModelMatrix, 0, -betaz, 0.0f, 0.0f, 1.0f);
			Matrix.rotateM(mModelMatrix, 0, -betax, 1.0f, 0.0f, 0.0f);
			// Light is placed by undoing the user rotation and moving to the eye displacement,
			// half a container height down.
			Matrix.translateM (mModelMatrix, 0, eyedisp, eyeY, -cheight/2);
			// light needs to be relative to block
			for (int i=0; i<4;i++) mLightPosInModelSpace[i] = mModelMatrix[i + 12];
			Matrix.multiplyMV(mLightPosInWorldSpace, 0, mModelMatrix, 0, mLightPosInModelSpace, 0);
			Matrix.multiplyMV(mLightPosInEyeSpace1, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0);

			GLES20.glEnable(GLES20.GL_CULL_FACE);
			// Normal alpha blending from here on, with culling back on for solid blocks.
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			    
			// Draw shadows///////////////////////////////////
			GLES20.glUniform1f(mMultiplierHandle, -1f);									// enable mirror							

			Matrix.setIdentityM(mModelMatrix, 0);
			// Figure shadow: scaled by the frame magnifier and centered by subtracting twice its
			// mid-point, since mesh coordinates are twice the bMidCoords scale.
			Matrix.scaleM(mModelMatrix, 0, lMagnifier, lMagnifier, lMagnifier);			
	    	Matrix.translateM(mModelMatrix, 0, -bMidCoords[blockCount][0]*2, 
             		-bMidCoords[blockCount][1]*2, 
             		-bMidCoords[blockCount][2]*2);

			// First section of the figure mesh only, drawn with the mirror on.
			drawBigBlock(blockCount, 0, faceCounts[blockCount][0]);		
	        
	        //////////////////////////////////////////////////
			

			GLES20.glUniform1f(mMultiplierHandle, 1f);									// disable mirror							
			// Draw block lifted off the container (if it's in view) or the animated block
			 
			if ((((lLiftedIndex >= 0) && (lLiftedIndex >= lContainerIndex) && (lLiftedIndex <= lContainerIndex+3) 
					&& engine.liftedFromContainer && lShowContainer)) || zdistAniOn) {
				
				// During the zdist animation, zdistAniIndex replaces the lifted index; the lifted
				// case also requires the block to be within the four visible slots.
				int b=lLiftedIndex;
				if (zdistAniOn) b=zdistAniIndex;
				
				GLES20.glUniform1f(mMultiplierHandle, 1f);								// No mirror at this time							

				// offset (x-axis)
				float lOffset;
				// Same start offset as the container loop, so the lifted block stays above its own
				// slot horizontally.
				if (containerAnimating) lOffset = lContaineroffset;
				else lOffset = -lContainerdiff*(lContainerIndex+1);
				
				// Advance to slot b; world x becomes lOffset*scaleMContainer.
				lOffset+=lContainerdiff*b;

				// height of the lifted block; above zdistmid the block tilts towards the eye
				float zdistalt = (ccenz2/2+liftedzdist);
				// Tilt fades between the container height and the midpoint towards
				// containerBlock2Z: above zdistmid a fraction of theta is removed, reaching the
				// full theta at zdistalt = cdist.
				float zdistmid = (engine.containerBlock2Z + cdist)*1f/2f;
				// Viewing angle of the block height from the eye; example eyeY 12, zdistalt 7
				// gives about 30.3 degrees, so betax 40 becomes about 9.7 at the container height.
				float theta = (float) Math.toDegrees(Math.atan(zdistalt/eyeY));

				float alpha = betax;
				if (zdistalt > zdistmid) alpha -= (zdistalt-zdistmid)*theta/(cdist-zdistmid);

				float alphar = (float) Math.toRadians(alpha);
				
				// In scaled units so that after the scale the block ends at world height zdistalt.
				float r = zdistalt/scaleMContainer; 

				float beta = betaz;
				float betar = (float) Math.toRadians(beta);
				 
				// Scale, rotate and center first; the later translations are in the rotated frame.
				Matrix.setIdentityM(mModelMatrix, 0);
				Matrix.scaleM(mModelMatrix, 0, scaleMContainer, scaleMContainer, scaleMContainer);			
				Matrix.rotateM(mModelMatrix, 0, alpha, 1f, 0f, 0f);
				Matrix.rotateM(mModelMatrix, 0, beta, 0f, 0f, 1f);
		        Matrix.translateM(mModelMatrix, 0, -bMidCoords[b][0]*2, 
		        		-bMidCoords[b][1]*2, 
		        		-bMidCoords[b][2]*2);
		        
		        // This vector, taken through Rz(beta) and Rx(alpha), becomes (0, 0, r), so after
		        // scaling the block center sits at world z = zdistalt for any angles.
		        Matrix.translateM(mModelMatrix, 0, (float)Math.sin(alphar)*r*(float)Math.sin(betar),
	        			(float)Math.sin(alphar)*r*(float)Math.cos(betar),
	        			(float)Math.cos(alphar)*r);
        
				// Likewise this becomes (lOffset, 0, 0) in world axes, so the tilt never shifts
				// the block sideways.
				Matrix.translateM(mModelMatrix, 0, (float)Math.cos(betar)*lOffset, 
						-(float)Math.sin(betar)*lOffset, 
						0);
				
				// Full mesh in slot blockCount+1+b, drawn with the container camera.
				drawSmallBlock(blockCount+b+1, 0, faceCounts[b][1]);				
								
			}		
				int i;
				// Depth test back on for the container blocks and everything after.
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);

			 	float lOffset;
				
				// Start offset of first block in container
				if (containerAnimating) lOffset = lContaineroffset;
				else lOffset = -lContainerdiff*(lContainerIndex+1);
				
				GLES20.glUniform1f(mMultiplierHandle, 1f);								// No mirror at this time							
				
				// Slot i sits at world x (i - lContainerIndex - 1) times the slot spacing when not
				// animating; the loop runs not at all when the container is hidden.
				for (i=0; i<blockCount && lShowContainer; i++) {
					// All container blocks sit at the container height cdist, with the same
					// centering translations as the lifted block.
					float zdistalt = cdist;
					float theta = (float) Math.toDegrees(Math.atan(zdistalt/eyeY));

					float alpha = betax;
					// For a container above the origin the tilt is reduced by the full viewing
					// angle; at zero or below no correction is made.
					if (zdistalt > 0) alpha -= theta;

					float alphar = (float) Math.toRadians(alpha);
					
					float r = zdistalt/scaleMContainer;
			        float beta = betaz;
			        float betar = (float) Math.toRadians(beta);

	                Matrix.setIdentityM(mModelMatrix, 0);
	                Matrix.scaleM(mModelMatrix, 0, scaleMContainer, scaleMContainer, scaleMContainer);

					Matrix.rotateM(mModelMatrix, 0, alpha, 1f, 0f, 0f);
					Matrix.rotateM(mModelMatrix, 0, beta, 0f, 0f, 1f);
	
			        Matrix.translateM(mModelMatrix, 0, -bMidCoords[i][0]*2, 
	                 		-bMidCoords[i][1]*2, 
	                 		-bMidCoords[i][2]*2);
			        
			        Matrix.translateM(mModelMatrix, 0, (float)Math.sin(alphar)*r*(float)Math.sin(betar), (float)Math.sin(alphar)*r*(float)Math.cos(betar), (float)Math.cos(alphar)*r);
			        
					Matrix.translateM(mModelMatrix, 0, (float)Math.cos(betar)*lOffset, -(float)Math.sin(betar)*lOffset, 0);
	
					// Free blocks draw their full mesh in two passes; a placed or lifted block
					// leaves a brightened copy of slot i's second section.
					if (!bPlaced[i] && (i!=lLiftedIndex)) {
						// block in container
						
						GLES20.glUniform1f(mColorMultiplierHandle, 1.0f);		// this draws upper part of block (not mirrored)
						drawSmallBlock(blockCount+i+1, 0, faceCounts[i][0]);				
						
						// draw lower part (mirrored)
						GLES20.glUniform1f(mColorMultiplierHandle, 0.6f);		// lower part of block(mirrored)
						// Second section of the same mesh, from faceCounts[i][0] for the remaining
						// vertices, at 60% color.
						drawSmallBlock(blockCount+i+1, faceCounts[i][0], faceCounts[i][1]-faceCounts[i][0]);				

					} else {
				
						GLES20.glUniform1f(mColorMultiplierHandle, 1.5f);		// make block more bright
						drawSmallBlock(i, faceCounts[i][0], faceCounts[i][1]-faceCounts[i][0]);				
						
					}
					// Advances for every block, drawn or not, so slots keep fixed spacing.
					lOffset+=lContainerdiff;
				}				

				GLES20.glUniform1f(mColorMultiplierHandle, 1.0f);
				GLES20.glUniform1f(mMultiplierHandle, 1f);								// No mirror at this time							
				
				// Draw the lifted block if it's placed
					if ((lLiftedIndex >= 0) && (bPlaced[lLiftedIndex])) {				 
						// A placed lifted block is drawn here so it can follow the drag position,
						// and the placed loop below skips it.
						i=lLiftedIndex;
						GLES20.glUniform1f(mMultiplierHandle, -1f);						// mirror block						
	
						float alpha = betax;
				        float beta = betaz;
	
				        float alphar = (float) Math.toRadians(alpha);
				        float betar = (float) Math.toRadians(beta);
				        
						// Only while the engine reports a move and the container is shown;
						// otherwise the block stays at bRealCoords.
						if (movingLPR && engine.moving  && lShowContainer) {
				        	// Divided by the magnifier because the scale below multiplies them
				        	// back, leaving world distances.
				        	float yd = movingL*lMagnifierI;
				        	float r = movingR*lMagnifierI;
				        	float pd = movingP*lMagnifierI;
	
							Matrix.setIdentityM(mModelMatrix, 0);
							Matrix.scaleM(mModelMatrix, 0, lMagnifier, lMagnifier, lMagnifier);			
									
							Matrix.rotateM(mModelMatrix, 0, alpha, 1f, 0f, 0f);
							Matrix.rotateM(mModelMatrix, 0, beta, 0f, 0f, 1f);
					        Matrix.translateM(mModelMatrix, 0, -bMidCoords[i][0]*2, 
					                 		-bMidCoords[i][1]*2, 
					                 		-bMidCoords[i][2]*2);
	
					        Matrix.translateM(mModelMatrix, 0, (float)Math.sin(alphar)*r*(float)Math.sin(betar), (float)Math.sin(alphar)*r*(float)Math.cos(betar), (float)Math.cos(alphar)*r);

							// Becomes world x = movingL after the rotations, as with lOffset
							// above.
							Matrix.translateM(mModelMatrix, 0, (float)Math.cos(betar)*yd, -(float)Math.sin(betar)*yd, 0);
	
							// x, y-displacement, h
							Matrix.translateM(mModelMatrix, 0, (float)Math.cos(alphar)*pd*(float)Math.sin(betar), 
			   										(float)Math.cos(alphar)*pd*(float)Math.cos(betar), 
			   										-pd*(float)Math.sin(alphar));
							// unmirrored
							drawBigBlockInContainer(blockCount+i+1, 0, faceCounts[i][1]);				
						} else { 
							// Not moving: world center = bRealCoords*lZoom, since lMagnifierI
							// already contains 1/lZoom.
							Matrix.setIdentityM(mModelMatrix, 0);
							Matrix.scaleM(mModelMatrix, 0, lMagnifier, lMagnifier, lMagnifier);			
					    	// Example: magnifier 0.5, zoomFactor 2 gives lMagnifier 1, so
					    	// bRealCoords*2*1 scaled by 1 yields twice bRealCoords.
					    	Matrix.translateM(mModelMatrix, 0, -bMidCoords[i][0]*2 + bRealCoords[i][0]*lZoom*lMagnifierI, 
					    						-bMidCoords[i][1]*2+ bRealCoords[i][1]*lZoom*lMagnifierI, 
					    						-bMidCoords[i][2]*2+ bRealCoords[i][2]*lZoom*lMagnifierI);
							drawBigBlock(blockCount+i+1, 0, faceCounts[i][1]);				
						}				
	
						GLES20.glUniform1f(mMultiplierHandle, 1f);								// disable mirror
	
					}
				
					// Draw placed blocks
					for (i=0; i<blockCount; i++) {
						// The lifted block was drawn above, so drawing it again here is skipped.
						if (i==lLiftedIndex) continue;

						if (bPlaced[i]) {
							// The mirror is left on after this loop; the contour sets it again.
							GLES20.glUniform1f(mMultiplierHandle, -1f);								// mirror next block									
							Matrix.setIdentityM(mModelMatrix, 0);
							Matrix.scaleM(mModelMatrix, 0, lMagnifier, lMagnifier, lMagnifier);			
					    	Matrix.translateM(mModelMatrix, 0, -bMidCoords[i][0]*2 + bRealCoords[i][0]*lZoom*lMagnifierI, 
					    						-bMidCoords[i][1]*2+ bRealCoords[i][1]*lZoom*lMagnifierI, 
					    						-bMidCoords[i][2]*2+ bRealCoords[i][2]*lZoom*lMagnifierI);
							drawBigBlock(blockCount+i+1, 0, faceCounts[i][1]);				
						}				
					}

				// big contour			
				GLES20.glUniform1f(mMultiplierHandle, -1f);					// mirror next block									
				// Figure contour, the second section of the figure mesh, mirrored.
				Matrix.setIdentityM(mModelMatrix, 0);
				Matrix.scaleM(mModelMatrix, 0, lMagnifier, lMagnifier, lMagnifier);			
		    	Matrix.translateM(mModelMatrix, 0, -bMidCoords[blockCount][0]*2, 
		    						-bMidCoords[blockCount][1]*2, 
		    						-bMidCoords[blockCount][2]*2);
				drawBigBlock(blockCount, faceCounts[blockCount][0], faceCounts[blockCount][1]-faceCounts[blockCount][0]);				

				// hints
				if (engine.currentHints > 0) {
					// The first currentHints blocks get outlines at their finish positions, which
					// do not move with zoom.
					for (i=0; i<engine.currentHints; i++) {
						GLES20.glUniform1f(mMultiplierHandle, -1f);								// mirror next block									
						Matrix.setIdentityM(mModelMatrix, 0);
						Matrix.scaleM(mModelMatrix, 0, lMagnifier, lMagnifier, lMagnifier);			
				    	Matrix.translateM(mModelMatrix, 0, -bMidCoords[i][0]*2 + bFinishCoords[i][0]*lMagnifierI, 
				    						-bMidCoords[i][1]*2+ bFinishCoords[i][1]*lMagnifierI, 
				    						-bMidCoords[i][2]*2+ bFinishCoords[i][2]*lMagnifierI);
						// Outline colors from mBlockHolloColors over the full mesh.
						drawBigHolloBlock(blockCount+i+1, 0, faceCounts[i][1]);
						GLES20.glUniform1f(mMultiplierHandle, 1f);								// disable mirror									
					}
				}
									
				// draw holloOn situation
				
				if (holloOn) {
					GLES20.glUniform1f(mMultiplierHandle, -1f);								// mirror next block									
					// Unlike other draws, the mid-point is not subtracted, so holloCoords offsets
					// the mesh's own origin.
					i = holloI;
					Matrix.setIdentityM(mModelMatrix, 0);
					Matrix.scaleM(mModelMatrix, 0, lMagnifier, lMagnifier, lMagnifier);			
			    	Matrix.translateM(mModelMatrix, 0, holloCoords[0]*lMagnifierI, 
			    						holloCoords[1]*lMagnifierI, 
			    						holloCoords[2]*lMagnifierI);
					
					// Second section first, then the first section in the next block, each with
					// its own mirror toggle.
					drawBigHolloBlock(blockCount+i+1, faceCounts[i][0], faceCounts[i][1]-faceCounts[i][0]);
					GLES20.glUniform1f(mMultiplierHandle, 1f);							
				}
				
				if (holloOn) {
					GLES20.glUniform1f(mMultiplierHandle, -1f);								// mirror next block									
					i = holloI;
					Matrix.setIdentityM(mModelMatrix, 0);
					Matrix.scaleM(mModelMatrix, 0, lMagnifier, lMagnifier, lMagnifier);			
			    	Matrix.translateM(mModelMatrix, 0, holloCoords[0]*lMagnifierI, 
			    						holloCoords[1]*lMagnifierI, 
			    						holloCoords[2]*lMagnifierI);
					
					// First section of the outline mesh.
					drawBigHolloBlock(blockCount+i+1, 0, faceCounts[i][0]);
					GLES20.glUniform1f(mMultiplierHandle, 1f);							
				}

				GLES20.glDisable(GLES20.GL_CULL_FACE);
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);

				// Buttons / pictures
				GLES20.glUseProgram(mTexProgramHandle);
				
			    // Set program handles for textured drawing.
			    mMVPMatrixHandle = GLES20.glGetUniformLocation(mTexProgramHandle, "u_MVPMatrix");
			    // Texture program handles; its u_Multiplier dims the touched button.
			    mMVMatrixHandle = GLES20.glGetUniformLocation(mTexProgramHandle, "u_MVMatrix");
			    mPositionHandle = GLES20.glGetAttribLocation(mTexProgramHandle, "a_Position");
			    mTextureUniformHandle = GLES20.glGetUniformLocation(mTexProgramHandle, "u_Texture");
				mTextureCoordinateHandle = GLES20.glGetAttribLocation(mTexProgramHandle, "a_TexCoordinate");

				mMultiplierHandle = GLES20.glGetUniformLocation(mTexProgramHandle, "u_Multiplier");
				GLES20.glUniform1f(mMultiplierHandle, 1f);									// No mirror							
				
				// Texture unit 0, matching the sampler value set in drawBlockContainerWithTex.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

				// draw buttons
				for (i=0; i < 6; i++) {
					// Buttons need the container shown; next (4) is hidden at the last level and
					// prev (5) at the first.
					if (lShowContainer == false) continue;
					if ((i == 4) && (engine.level == engine.endLevelLimit)) continue;
					if ((i == 5) && (engine.level == engine.startLevelLimit)) continue;
					// With no activity only buttons 4 and 5 appear: 4 up to step 7, 5 from step 2,
					// so steps 2 to 7 show both.
					if ((engine.activity == null)) {
						if (i < 4) continue;
						if ((i == 4) && (engine.step > 7)) continue;
						if ((i == 5) && (engine.step < 2)) continue;
					}

					// Pixel width converted to world units by the top bar width over the screen
					// width.
					float buttonWidth = engine.buttonWidth/screenWidth*twidth;
					
					if (i==engine.buttonTouched) GLES20.glUniform1f(mMultiplierHandle, 0.5f);
					else GLES20.glUniform1f(mMultiplierHandle, 1f);

					float cx;
					if (i < 4) {
						// Buttons 0 to 3 are placed from the bar's left edge and 4 to 5 from its
						// right edge; example twidth 8, screenWidth 1080, buttonX 100, width 120
						// px gives a world width of 0.89 and cx = topBar1X + 0.44 + 0.74.
						cx = engine.topBar1X + buttonWidth/2+engine.buttonX[i]*twidth/screenWidth;
					} else {
						cx = engine.topBar2X + buttonWidth/2-(screenWidth-engine.buttonX[i])*twidth/screenWidth;
					}
					
					 
					Matrix.setIdentityM(mModelMatrix, 0);
					
					Matrix.scaleM(mModelMatrix, 0, buttonWidth/2f,1f, buttonWidth/2f);
					
					// Translation in scaled units so the button center lands at world (cx, 0,
					// tdist).
					Matrix.translateM(mModelMatrix, 0, 2*cx/buttonWidth, 0, 2*tdist/buttonWidth);
					
					// Quad vertices 0 to 5 with texture i.
					drawBlockContainerWithTex(0, i);
				}

				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				
			    GLES20.glDisable(GLES20.GL_BLEND);

				// Only reached when the frame draws past the showContent check, pairing with the
				// earlier displaying = true.
				displaying = false;
		}		
		
		
		/////////////////////////////////////////////////// DRAW STUFF
		
		private void drawBigBlock(int face, int i, int f) {
			// Draws f vertices from vertex i of mesh face with the rotated view, lighting and
			// normals; only positions are null-checked, so any mesh with positions must also have
			// colors and normals.
			if (mBlockPositions[face] != null) {
				mBlockPositions[face].position(0);		
				GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mBlockPositions[face]);
				GLES20.glEnableVertexAttribArray(mPositionHandle);        
				
				mBlockColors[face].position(0);		
				GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
						0, mBlockColors[face]);
				GLES20.glEnableVertexAttribArray(mColorHandle);        
				
				mBlockNormals[face].position(0);		
				GLES20.glVertexAttribPointer(mNormalHandle, mNormalDataSize, GLES20.GL_FLOAT, false, 
						0, mBlockNormals[face]);
				GLES20.glEnableVertexAttribArray(mNormalHandle);        
				
				// Model-view goes to u_MVMatrix before projection is applied to the same array.
				Matrix.multiplyMM(mMVPMatrix, 0, mRendViewMatrix, 0, mModelMatrix, 0);
				GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);		
				
				Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);								

				// Light computed from the live view this frame.
				GLES20.glUniform3f(mLightPosHandle, mLightPosInEyeSpace1[0], mLightPosInEyeSpace1[1], mLightPosInEyeSpace1[2]);                

				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, i, f);																		
			}		
		}
		
		// for moving block
		private void drawBigBlockInContainer(int face, int i, int f) {
			// Same as drawBigBlock but through the fixed container camera with
			// mLightPosInEyeSpace2, and without setting normals.
			if (mBlockPositions[face] != null) {
				mBlockPositions[face].position(0);		
				GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mBlockPositions[face]);
				GLES20.glEnableVertexAttribArray(mPositionHandle);        
				
				mBlockColors[face].position(0);		
				GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
						0, mBlockColors[face]);
				GLES20.glEnableVertexAttribArray(mColorHandle);   						
				
				Matrix.multiplyMM(mMVPMatrix, 0, mContainerViewMatrix, 0, mModelMatrix, 0);
				GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);		
				
				Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);								

				GLES20.glUniform3f(mLightPosHandle, mLightPosInEyeSpace2[0], mLightPosInEyeSpace2[1], mLightPosInEyeSpace2[2]);                

				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, i, f);																		
			}		
		}		
		
		/**
		 * Same as drawBigBlock but with outline colors and no normals.
		 */
		private void drawBigHolloBlock(int face, int i, int f) {
			if (mBlockPositions[face] != null) {
				mBlockPositions[face].position(0);		
				GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mBlockPositions[face]);
				GLES20.glEnableVertexAttribArray(mPositionHandle);        
				
				mBlockHolloColors[face].position(0);		
				GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
						0, mBlockHolloColors[face]);
				GLES20.glEnableVertexAttribArray(mColorHandle);   						
				
				
				Matrix.multiplyMM(mMVPMatrix, 0, mRendViewMatrix, 0, mModelMatrix, 0);
				GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);		
				
				Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);								

				GLES20.glUniform3f(mLightPosHandle, mLightPosInEyeSpace1[0], mLightPosInEyeSpace1[1], mLightPosInEyeSpace1[2]);                

				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, i, f);																		
			}		
		}
		
		/**
		 * Draws a mesh through the fixed container camera; the user rotation is instead built into
		 * the model matrix by the caller.
		 */
		private void drawSmallBlock(int face, int i, int f) {
			if (mBlockPositions[face] != null) {
				mBlockPositions[face].position(0);		
				GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mBlockPositions[face]);
				GLES20.glEnableVertexAttribArray(mPositionHandle);        
				
				mBlockColors[face].position(0);		
				GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
						0, mBlockColors[face]);
				GLES20.glEnableVertexAttribArray(mColorHandle);        
				
				Matrix.multiplyMM(mMVPMatrix, 0, mContainerViewMatrix, 0, mModelMatrix, 0);
				GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);		
				
				Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);								

				GLES20.glUniform3f(mLightPosHandle, mLightPosInEyeSpace1[0], mLightPosInEyeSpace1[1], mLightPosInEyeSpace1[2]);                

				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, i, f);																		
			}		
		}
	 	
	 	/**
	 	 * Draws 6 vertices from vertex face with texture textno through the container camera; the
	 	 * texture program must be current.
	 	 */
	 	private void drawBlockContainerWithTex(int face, int textno) {
		    mBlockContainerPositions.position(0);		
		    GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mBlockContainerPositions);
		    GLES20.glEnableVertexAttribArray(mPositionHandle);        
		    
		    // Bind the texture to the active unit.
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle[textno]);
		    // Filters are set per draw on the bound texture; the min filter relies on the mipmaps
		    // built in onSurfaceCreated.
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		    // Sampler reads unit 0, the one activated before the button loop.
		    GLES20.glUniform1i(mTextureUniformHandle, 0);

		    mCubeTextureCoordinates.position(0);		
		    GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, 
		    		0, mCubeTextureCoordinates);
		    GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);  						

		    
			Matrix.multiplyMM(mMVPMatrix, 0, mContainerViewMatrix, 0, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);		
			
			Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);								

			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, face, 6);																		
	 		
	 	}
	 	
	 	/**
	 	 * Draws 6 quad vertices from vertex face, 0 or 6, with the normal container colors through
	 	 * the container camera.
	 	 */
	 	private void drawBlockContainer(int face) {
		    mBlockContainerPositions.position(0);		
		    GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mBlockContainerPositions);
		    GLES20.glEnableVertexAttribArray(mPositionHandle);        
		    
		    mBlockContainerColors.position(0);		
		    GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
		    		0, mBlockContainerColors);
		    GLES20.glEnableVertexAttribArray(mColorHandle);        

			Matrix.multiplyMM(mMVPMatrix, 0, mContainerViewMatrix, 0, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);		
			
			Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);								

			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, face, 6);																		
	 		
	 	}
	 	
	 	/**
	 	 * Same quad, always vertices 0 to 5, with the dark colors.
	 	 */
	 	private void drawDarkBlockContainer() {
		    mBlockContainerPositions.position(0);		
		    GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mBlockContainerPositions);
		    GLES20.glEnableVertexAttribArray(mPositionHandle);        

		    
		    mBlockDarkContainerColors.position(0);		
		    GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
		    		0, mBlockDarkContainerColors);
		    GLES20.glEnableVertexAttribArray(mColorHandle);        

			Matrix.multiplyMM(mMVPMatrix, 0, mContainerViewMatrix, 0, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);		
			
			Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);								

			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);																		
	 		
	 	}
	 	
	 	/**
	 	 * Draws 9 arrow vertices from vertex face, 0 for right and 9 for left, with highlighted or
	 	 * normal colors.
	 	 */
	 	private void drawContainerTriangle(int face, boolean hlighted) {
		    mArrowPositions.position(0);	
		    
		    GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mArrowPositions);
		    GLES20.glEnableVertexAttribArray(mPositionHandle);        
		    
		    if (hlighted) {
			    mBlockTraingHighlightedContainerColors.position(0);		
			    GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
			    		0, mBlockTraingHighlightedContainerColors);
		    } else {
			    mBlockTraingContainerColors.position(0);		
			    GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 
			    		0, mBlockTraingContainerColors);
		    } 
		    GLES20.glEnableVertexAttribArray(mColorHandle);        
	
			Matrix.multiplyMM(mMVPMatrix, 0, mContainerViewMatrix, 0, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);		
			
			Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);								
			
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, face, 9);																		
	 		
	 	}	 	

	    /**
	     * While true, onDrawFrame takes the strip offset from lContaineroffset and draws quad
	     * vertices 6 to 11 instead of 0 to 5 at ends without an arrow.
	     */
	    boolean containerAnimating = false;
	    
	    float zoomFactor = 1f;
	    /**
	     * When false, zoomFactor is ignored and lZoom is 1.
	     */
	    boolean zooming = false;
	    final float arrowFactor = 16f;

		/**
		 * -1 means no lifted block; onDrawFrame compares it with slot indices and uses it to index
		 * bPlaced when non-negative.
		 */
		int liftedIndex = -1;
		/**
		 * Added to the container height cdist to give the lifted block's world height.
		 */
		float liftedzdist = 0;
		int zdistAniIndex = 0;
		/**
		 * While on, block zdistAniIndex is drawn at its lifted height even when outside the
		 * visible slots or with the container hidden.
		 */
		boolean zdistAniOn=false;
		boolean highlightedLTraingle = false;
		boolean highlightedRTraingle = false;
		

}
