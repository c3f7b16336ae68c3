package com.video.converter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.dalravik.mix.AudioMixer;
import com.e.a.decode.AudioDecoder;
import com.e.a.filter.SurfaceTextureFilter;
import com.e.a.filter.TextureSequenceFilter;
import com.e.a.geometry.FrameDrawer;
import com.e.a.render.Renderer;
import com.e.media.util.AudioUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements OnFrameAvailableListener so that the SurfaceTexture created in play mode can wake the
 * render thread waiting in waitForFrame.
 */
public class VideoConverter implements SurfaceTexture.OnFrameAvailableListener {


    /**
     * Output rotation; its ordinal (0 to 3) shifts which crop corner goes to each texture vertex
     * in pickCorner, and angle_90 and angle_270 also swap the content width and height.
     */
    public enum Angle {
        angle_0, angle_90, angle_180, angle_270
    }

    /**
     * Called on the conversion thread; onProgress gets a fraction from 0 to 1, where video covers
     * up to 0.75 and audio mixing the last 0.25, and onFinished gets a RESULT_ code or
     * resultNoFrames.
     */
    public interface ConverterListener {
        void onProgress(final float process);

        void onFinished(final VideoConverter converter, final int result);
    }

    /**
     * Receives the wrapper around the SurfaceTexture's input Surface in play mode, so whatever
     * produces frames can render into it.
     */
    public interface SurfaceHolderListener {
        void onSurfaceChanged(SurfaceHolder holder);
    }

    /**
     * Texture coordinates as four (x, y) pairs; the array is static and mutable, so computeCrop in
     * any instance rewrites the values that every instance then passes to setCoords.
     */
    private static float[] TEXTURE_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};


    RenderPipeline renderPipeline;
    BackgroundDrawer backgroundDrawer;
    SurfaceHolderListener surfaceHolderListener;

    //渲染滤镜
    Renderer filterPipeline;

    String overlayText;
    Rect overlayRect;
    float overlayX;
    float overlayY;
    float[] overlayMatrix;
    WatermarkDrawer watermarkDrawer;

    SurfaceTextureFilter textOverlay;
    BitmapOverlay bitmapOverlay;
    String[] imageOverlayPaths;
    Rect imageOverlayRect;
    boolean imageOverlayFlip;
    TextureSequenceFilter imageOverlay;
    /**
     * Bit set of overlays to drop after a play-mode restart: 0x8 releases the text overlay, 0x1
     * the watermark drawer and 0x4 the bitmap overlay, and releaseOptional clears each bit once it
     * is handled.
     */
    int pendingOverlays = 0;

    /**
     * Code that encodeLoop returns when it rendered zero or one frame; it is public so callers can
     * change it.
     */
    public int resultNoFrames = 2;
    /**
     * Sizes derived by prepareMetadata, with -1 meaning not yet computed: videoWidth and
     * rotatedHeight are the cropped, rotated and tiled content, outputWidth and videoHeight add
     * the watermark and padding margins, encodeWidth and renderHeight are the encoder size, and
     * outputHeight and renderWidth are the framebuffer size.
     */
    int videoWidth = -1, videoHeight = -1;
    int outputWidth = -1, outputHeight = -1;
    int renderWidth = -1, renderHeight = -1;
    /**
     * setSize stores its width argument in targetHeight and its height argument in targetWidth;
     * when positive, they replace the computed encodeWidth and renderHeight.
     */
    int encodeWidth = -1, targetWidth = -1;
    int targetHeight = -1;
    int rotatedHeight = -1;
    /**
     * sourceWidth and sourceHeight are the frame size after the swap for metadata rotation;
     * rawWidth and rawHeight keep the size before the swap and are what the filter pipeline draws
     * with.
     */
    int sourceWidth = -1;
    int sourceHeight = -1;
    int rawWidth = -1;
    int rawHeight = -1;
    /**
     * rotationDegrees comes from metadata; trimmedRotation is passed to the encoder's configure
     * call and comes from startSeconds when that is set, otherwise from metadata.
     */
    int rotationDegrees = 0, trimmedRotation = 0;
    /**
     * Filled by setStartSeconds as seconds times 1000; -1 means unset.
     */
    int startSeconds = -1;


    /**
     * Created on the conversion thread in runConversion; every GL drawer is built on this context,
     * and releaseAll releases it last.
     */
    EglEnv eglCore =null;

    /**
     * Decodes inputPath into renderPipeline's surface over the trim range; encodeLoop runs until
     * it reports output end of stream.
     */
    SurfaceDecoder videoEncoder =null;

    /**
     * Encoder and muxer for outputPath; its input surface becomes the EGL encoder surface, and the
     * audio mixer also writes into it.
     */
    SurfaceEncoder muxerWriter =null;
    String inputPath =null;
    String outputPath =null;
    /**
     * Trim range in microseconds, compared with frame timestamps divided by 1000; a negative
     * endMicros is replaced with the file duration times 1000 in prepareEncoder or prepareFilters.
     */
    long startMicros = 0;
    long endMicros = -1;
    /**
     * -1 means read it from metadata, falling back to 30 when the value does not parse.
     */
    private int frameRate = -1;
    private int iFrameInterval = 1;
    Angle rotation = Angle.angle_0;
    /**
     * Crop in source pixels; null means the whole frame, and computeCrop creates or clamps it in
     * place.
     */
    private Rect cropRect = null;

    float speedStart = 0f;
    float speedEnd = 1f;
    ConverterListener converterListener;
    /**
     * Copies of the content tiled across and down; the content size is multiplied by these, and
     * one screen rectangle is added per tile.
     */
    int gridColumns = 1;
    int gridRows = 1;

    boolean flipHorizontal = false;

    AudioMixer transcoder;
    AudioDecoder remuxer;
    /**
     * In convert mode with a non-null textureView, the source audio is also played back through an
     * AudioDecoder.
     */
    boolean keepAudio = true;

    String audioCodec;

    int cropLeft, cropTop;

    /**
     * Compared against MODE_CONVERT and MODE_PLAY.
     */
    int mode = 0;//0 file to file,1 mode is play

    /**
     * running is true only while runConversion executes; cancelled is checked once per pass of
     * encodeLoop, and when true the partial output file is deleted.
     */
    boolean running = false;
    private boolean cancelled = false;

    /**
     * Parallel lists: index i of bitmaps is drawn at bitmapRects i using bitmapFlips i, so all
     * three need the same number of entries.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<>();
    ArrayList<Rect> bitmapRects = new ArrayList<>();

    ArrayList<Boolean> bitmapFlips = new ArrayList<>();


    /**
     * Border widths reserved around the content for the watermark; each is added to the canvas
     * size, and setupWatermark lays out a strip for each positive value.
     */
    boolean hasWatermark = false;
    int watermarkLeft = 0, watermarkTop = 0;
    int watermarkRight = 0, watermarkBottom = 0;

    boolean clearColorSet = false;
    /**
     * Used by drawFrame as the clear color only when clearColorSet is true.
     */
    float clearAlpha = 1.0f, clearRed = 1.0f, clearGreen = 1.0f, clearBlue = 1.0f;

    /**
     * Margins outside the watermark borders, also added to the canvas size.
     */
    int paddingLeft = 0, paddingTop = 0;
    int paddingRight = 0, paddingBottom = 0;

    /**
     * True while renderSurfaceLoop is running.
     */
    boolean drawingActive = false;

    TextureView textureView;

    Context context;

    /**
     * The context is used for the background resource, the watermark drawer and the text overlay.
     */
    public VideoConverter(Context context) {
        this.context = context;
    }

    /**
     * Creates the output file's parent directory right away; a null textureView skips audio
     * preview in convert mode, and play mode needs a non-null one.
     */
    public VideoConverter setInput(String inputPath, String outputPath, TextureView textureView) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.textureView = textureView;
        ensureDirectory(outputPath);
        return this;
    }

    /**
     * Takes the text before the last '/' (or, if there is none, the last '\\') as the directory
     * and creates it with any parents; a path with no separator is left alone, and any exception
     * is only printed.
     */
    private void ensureDirectory(String path) {

        try {
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash < 0) {
                lastSlash = path.lastIndexOf('\\');
            }
            if (lastSlash < 0) {
                return;
            }
            String directoryPath = path.substring(0, lastSlash);
            File dir = new File(directoryPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public VideoConverter setSize(int width, int height) {
        // Non-positive sizes are ignored, so earlier values or -1 stay in place.
        if ((width > 0) && (height > 0)) {
            this.targetHeight = width;
            this.targetWidth = height;
        }
        return this;
    }



    /**
     * 添加水印
     */
    public void applyTextOverlay() {
        // Must run on the conversion thread after the sizes and eglCore exist, because the rect
        // mapping reads the canvas size and the filter needs the context.
        if (overlayText == null) {
            return;
        }
        this.textOverlay = new SurfaceTextureFilter(this.eglCore,context);
        if (this.mode == MODE_CONVERT) {
            this.textOverlay.setNeedsFirstFrame(true);
        }
        // keepAspect chooses the mapping: true clamps overlayRect to the content and shifts it by
        // padding, false clamps it to the canvas.
        this.textOverlay.setTexCoords(toGlRectWithFlag(this.overlayRect, keepAspect));
        this.textOverlay.updateChannel(this.overlayX, this.overlayY, this.overlayMatrix);
        this.textOverlay.setLabel(this.overlayText);
        this.textOverlay.init();
    }

    /**
     * 添加水印图片
     */
    public void applyImageOverlay() {
        // Runs only when paths are set; imageOverlayFlip selects the same content-space or
        // canvas-space mapping used by toGlRectWithFlag.
        if (imageOverlayPaths == null) {
            return;
        }
        imageOverlay = new TextureSequenceFilter(this.eglCore);
        imageOverlay.setFrames(imageOverlayPaths, toGlRectWithFlag(this.imageOverlayRect, this.imageOverlayFlip));
        imageOverlay.init();
    }

    /**
     * Source size, rotation and frame rate are read from the file only in MODE_CONVERT and only
     * while both source sizes are still -1.
     */
    private void prepareMetadata() {
        // In play mode, or when the source size was set beforehand, nothing is read here, so
        // rawWidth, rawHeight, rotation and frame rate keep whatever values they already had.
        if ((this.mode == MODE_CONVERT) &&
                (this.sourceWidth == -1) &&
                (this.sourceHeight == -1)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this.inputPath);

            // These parses are not caught, so a missing or non-numeric width or height throws out
            // of start() on the caller's thread.
            if ((this.sourceWidth == -1) || (this.sourceHeight == -1)) {
                String widthString = retriever.extractMetadata(18);
                String heightString = retriever.extractMetadata(19);
                this.sourceWidth = Integer.valueOf(widthString).intValue();
                this.sourceHeight = Integer.valueOf(heightString).intValue();
                this.rawWidth = this.sourceWidth;
                this.rawHeight = this.sourceHeight;
            }
            // A rotation that does not parse is treated as 0 degrees.
            try {
                rotationDegrees = Integer.valueOf(retriever.extractMetadata(24));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                rotationDegrees = 0;
            }
            // A value from setStartSeconds takes priority over the metadata value stored in
            // trimmedRotation.
            if (startSeconds >= 0) {
                trimmedRotation = startSeconds;
            } else {
                try {
                    trimmedRotation = Integer.valueOf(retriever.extractMetadata(20));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    trimmedRotation = 0;
                }
            }
            // 90/90 = 1 and 270/90 = 3 are odd, so the width and height swap; 180 gives 2 and no
            // swap, and a negative value such as -90 gives -1 % 2 = -1, also no swap.
            if ((rotationDegrees / 90) % 2 == 1) {
                int temp = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = temp;
            }
            // Any failure, including a null string, falls back to 30.
            if (this.frameRate == -1) {
                String frameRateStr = retriever.extractMetadata(25);
                try {
                    this.frameRate = Integer.valueOf(frameRateStr);
                } catch (Exception e) {
                    this.frameRate = 30;
                }
            }
        }

        // Runs in both modes, using sourceWidth and sourceHeight as they stand at this point.
        computeCrop();

        // When cropEnabled is true, videoWidth and rotatedHeight are kept from earlier instead of
        // being taken from the crop.
        if (!this.cropEnabled) {
            if (cropRect != null) {
                videoWidth = cropRect.width();
                rotatedHeight = cropRect.height();
            } else {
                videoWidth = sourceWidth;
                rotatedHeight = sourceHeight;
            }
        }

        // The user rotation swaps the content axes after the crop; for example, a 1280x720 crop
        // with angle_90 becomes 720 wide and 1280 tall.
        if ((rotation == Angle.angle_90) || (rotation == Angle.angle_270)) {
            int temp = videoWidth;
            videoWidth = rotatedHeight;
            rotatedHeight = temp;
        }

        // Tiling multiplies the size; 720x1280 with 2 columns and 1 row gives 1440x1280.
        videoWidth *= gridColumns;
        rotatedHeight *= gridRows;

        // Canvas size is content plus margins; for example, 1440 + watermarkLeft 40 + paddingRight
        // 10 gives 1490.
        outputWidth = videoWidth + watermarkLeft + watermarkRight + paddingLeft + paddingRight;
        videoHeight = rotatedHeight + watermarkTop + watermarkBottom + paddingTop + paddingBottom;

        // A positive target replaces the canvas size for the encoder; otherwise the encoder uses
        // the canvas size.
        if (targetHeight <= 0) {
            encodeWidth = outputWidth;
        } else {
            encodeWidth = targetHeight;
        }
        if (targetWidth <= 0) {
            renderHeight = videoHeight;
        } else {
            renderHeight = targetWidth;
        }
        // The framebuffer is made the same size as the encoder.
        outputHeight = encodeWidth;
        renderWidth = renderHeight;
    }

    /**
     * Clamps cropRect in place to the source bounds, turns it into normalized texture corners with
     * y measured from the bottom, rotates the corner list by the Angle ordinal, and writes the
     * corners into TEXTURE_COORDS in the order 0, 3, 1, 2.
     */
    private void computeCrop() {
        if (cropRect == null) {
            cropRect = new Rect(0, 0, sourceWidth, sourceHeight);
        }

        ArrayList<PointF> vertices = new ArrayList<>();
        Rect crop = cropRect;

        if (crop.left < 0) {
            crop.left = 0;
        }
        if (crop.top < 0) {
            crop.top = 0;
        }
        if (crop.right > sourceWidth) {
            crop.right = sourceWidth;
        }
        if (crop.bottom > sourceHeight) {
            crop.bottom = sourceHeight;
        }

        // Corners in the order bottom-left, top-left, top-right, bottom-right; for example, source
        // 1000x500 and crop (100,50,600,450) give (0.1,0.1), (0.1,0.9), (0.6,0.9), (0.6,0.1).
        vertices.add(new PointF(crop.left / (float) sourceWidth, 1.0f - crop.bottom / (float) sourceHeight));
        vertices.add(new PointF(crop.left / (float) sourceWidth, 1.0f - crop.top / (float) sourceHeight));
        vertices.add(new PointF(crop.right / (float) sourceWidth, 1.0f - crop.top / (float) sourceHeight));
        vertices.add(new PointF(crop.right / (float) sourceWidth, 1.0f - crop.bottom / (float) sourceHeight));

        // With angle_0 the example above becomes 0.1,0.1, 0.6,0.1, 0.1,0.9, 0.6,0.9, the same
        // bottom-left, bottom-right, top-left, top-right pattern as the default array; with
        // angle_90 each slot takes the next corner around the rectangle.
        PointF point0 = pickCorner(vertices, 0);
        TEXTURE_COORDS[0] = point0.x;
        TEXTURE_COORDS[1] = point0.y;
        PointF point3 = pickCorner(vertices, 3);
        TEXTURE_COORDS[2] = point3.x;
        TEXTURE_COORDS[3] = point3.y;
        PointF point1 = pickCorner(vertices, 1);
        TEXTURE_COORDS[4] = point1.x;
        TEXTURE_COORDS[5] = point1.y;
        PointF point2 = pickCorner(vertices, 2);
        TEXTURE_COORDS[6] = point2.x;
        TEXTURE_COORDS[7] = point2.y;
    }

    private PointF pickCorner(ArrayList<PointF> points, int index) {
        // Wraps with modulo; for example, index 3 with angle_270 (ordinal 3) picks (3 + 3) % 4 =
        // 2.
        return points.get((index + rotation.ordinal()) % points.size());
    }

    /**
     * Treats the rect as content-space, as the tile grids need.
     */
    private float[] toGlRect(Rect rect) {
        return toGlRectWithFlag(rect, true);
    }

    /**
     * Clamps the caller's rect in place and maps it to normalized device coordinates over the
     * whole canvas, ordered bottom-left, bottom-right, top-left, top-right; with useEncType true,
     * the rect is content-space, clamped to the content and shifted by watermark and padding, and
     * with false it is clamped to the canvas and shifted by the watermark only.
     */
    private float[] toGlRectWithFlag(Rect rect, boolean useEncType) {
        if (rect.left < 0) {
            rect.left = 0;
        }

        if (rect.top < 0) {
            rect.top = 0;
        }
        if (useEncType) {
            if (rect.right > videoWidth) {
                rect.right = videoWidth;
            }
            if (rect.bottom > rotatedHeight) {
                rect.bottom = rotatedHeight;
            }
        } else {
            if (rect.right > outputWidth) {
                rect.right = outputWidth;
            }
            if (rect.bottom > videoHeight) {
                rect.bottom = videoHeight;
            }
        }

        // The halves use integer division, so an odd canvas such as 201 wide gives 100; a zero
        // canvas size would divide by zero in the float math.
        int halfWidth = outputWidth / 2;
        int halfHeight = videoHeight / 2;
        float[] result = new float[8];

        // The offset is applied to a copy, so the caller's rect keeps its clamped but unshifted
        // values.
        Rect local = new Rect(rect);
        local.offset(watermarkLeft, watermarkTop);
        if (useEncType) {
            local.offset(paddingLeft, paddingTop);
        }

        // Example: canvas 200x100 with no margins and rect (0,0,100,50): x runs from -1 to 0,
        // bottom y = -((50-50)/50) = 0 and top y = -((0-50)/50) = 1, which is the top-left quarter
        // of the screen.
        result[0] = (local.left - halfWidth) / (float) halfWidth;
        result[1] = -((local.bottom - halfHeight) / (float) halfHeight);
        result[2] = (local.right - halfWidth) / (float) halfWidth;
        result[3] = -((local.bottom - halfHeight) / (float) halfHeight);
        result[4] = (local.left - halfWidth) / (float) halfWidth;
        result[5] = -((local.top - halfHeight) / (float) halfHeight);
        result[6] = (local.right - halfWidth) / (float) halfWidth;
        result[7] = -((local.top - halfHeight) / (float) halfHeight);
        return result;
    }


    /**
     * Same device-coordinate mapping over the canvas as toGlRectWithFlag, but with no clamping and
     * no offsets, for rects already given in canvas pixels.
     */
    private float[] toGlRectPlain(Rect rect) {
        int halfOutput = outputWidth / 2;
        int halfVideo = videoHeight / 2;
        float[] result = new float[8];
        result[0] = ((rect.left - halfOutput) / (float) halfOutput);
        result[2] = ((rect.right - halfOutput) / (float) halfOutput);
        result[4] = ((rect.left - halfOutput) / (float) halfOutput);
        result[6] = ((rect.right - halfOutput) / (float) halfOutput);
        result[1] = (-((rect.bottom - halfVideo) / (float) halfVideo));
        result[3] = (-((rect.bottom - halfVideo) / (float) halfVideo));
        result[5] = (-((rect.top - halfVideo) / (float) halfVideo));
        result[7] = (-((rect.top - halfVideo) / (float) halfVideo));
        return result;
    }

    /**
     * Maps canvas pixels to 0..1 texture coordinates with y measured from the bottom; for example,
     * canvas 200x100 and rect (0,0,40,100) give x from 0 to 0.2, bottom y 0 and top y 1.
     */
    private float[] toGlRectFlipped(Rect rect) {
        int width = outputWidth;
        int height = videoHeight;
        float[] result = new float[8];
        result[0] = (rect.left / (float) width);
        result[1] = (-(rect.bottom - height) / (float) height);
        result[2] = (rect.right / (float) width);
        result[3] = (-(rect.bottom - height) / (float) height);
        result[4] = (rect.left / (float) width);
        result[5] = (-(rect.top - height) / (float) height);
        result[6] = (rect.right / (float) width);
        result[7] = (-(rect.top - height) / (float) height);
        return result;
    }

    /**
     * Sizes and metadata are computed on the calling thread before the paths are checked; the work
     * then runs on a new thread, and this call returns without waiting for it.
     */
    public void start(ConverterListener listener) throws FileNotFoundException {
        this.converterListener = listener;
        prepareMetadata();
        if (((inputPath == null) || (outputPath == null)) && (mode == MODE_CONVERT)) {
            throw new FileNotFoundException("input or out file is null");
        }
        ConversionRunner.startThread(this);
    }

    /**
     * Order matters here: the encoder is configured first so its input surface can back the EGL
     * encoder surface, and setupTextureGrid must build renderPipeline before the decoder is
     * configured onto its surface.
     */
    private void prepareEncoder() throws IOException {
        if (this.endMicros < 0L) {
            endMicros = (AudioUtils.getDuration(inputPath) * 1000L);
        }
        // Any previous output file is removed before the muxer writes to the same path.
        deleteFile(outputPath);
        muxerWriter = new SurfaceEncoder();
        muxerWriter.configure(outputPath, encodeWidth, renderHeight, frameRate, iFrameInterval, trimmedRotation);
        eglCore.initEncoderSurface(muxerWriter.getInputSurface());
        // The encoder surface is made current, so the GL objects created next belong to the
        // context that feeds the encoder.
        eglCore.useSurface(EglEnv.SurfaceType.encoder);
        videoEncoder = new SurfaceDecoder();
        videoEncoder.setLoop(false);
        videoEncoder.setRange(startMicros, endMicros);
        setupTextureGrid();
        // The mixer is given the trimmed length, endMicros - startMicros.
        transcoder = new AudioMixer(muxerWriter, endMicros - startMicros);

        transcoder.setSources(inputPath, startMicros, endMicros, speedEnd, audioCodec, cropLeft, cropTop, speedStart);
        transcoder.prepare();

        videoEncoder.configure(renderPipeline.getSurface(), inputPath);

        // The audio track format comes from the mixer, falls back to the decoder's, and is left
        // out when both are null.
        outputFormat = transcoder.getOutputFormat();
        if (outputFormat == null) {
            outputFormat = videoEncoder.getAudioFormat();
        }
        if (outputFormat != null) {
            muxerWriter.addAudioTrack(outputFormat);
        }

        // Plays the source audio alongside conversion only when a preview view was supplied.
        if ((keepAudio) && (textureView != null)) {
            remuxer = new AudioDecoder(inputPath);
            remuxer.prepare();
            remuxer.startPlayback();
        }
    }

    /**
     * Needs a non-null textureView with an available SurfaceTexture, plus surfaceHolderListener
     * and surfaceTextureListener, all set before start in play mode, since each is dereferenced
     * here without a check.
     */
    private void startSurfaceMode() {
        Surface displaySurface = new Surface(this.textureView.getSurfaceTexture());

        this.eglCore.initExternalSurface(displaySurface);
        this.eglCore.useSurface(EglEnv.SurfaceType.external);
        this.oesTextureId = GlUtil.createOesTexture();
        this.surfaceTexture = new SurfaceTexture(this.oesTextureId);
        Surface inputSurface = new Surface(this.surfaceTexture);

        SurfaceWrapper surfaceWrapper = new SurfaceWrapper(inputSurface);
        // The frame listener is attached before the Surface is handed out through the listeners,
        // so frames produced by whoever receives it reach onFrameAvailable.
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.surfaceHolderListener.onSurfaceChanged(surfaceWrapper);
        this.surfaceTextureListener.onSurfaceTextureAvailable(this.surfaceTexture, this.sourceWidth, this.sourceHeight);
    }

    // 执行转码的线程
    private void runConversion() {
        // Starts as RESULT_ERROR, so any exception during setup or the loops is reported as an
        // error after being printed.
        int returnCode = RESULT_ERROR;
        running = true;
        try {
            // The EGL context is created on this thread, so every later GL call in the loops runs
            // with it.
            eglCore = new EglEnv(videoWidth,rotatedHeight);
            if (mode == MODE_PLAY) {
                startSurfaceMode();
                prepareFilters();
                renderSurfaceLoop();
                returnCode = RESULT_SUCCESS;
            } else {
                prepareEncoder();
                prepareFilters();
                returnCode = encodeLoop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs whether or not the work succeeded; its own exceptions are printed so the
                // listener is still called.
                releaseAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A cancelled conversion removes the partly written output file.
        if (returnCode == RESULT_CANCELLED) {
            deleteFile(outputPath);
        }
        if (converterListener != null) {
            converterListener.onFinished(this, returnCode);
        }
        running = false;
    }

    private void releaseAll() {
        // Each resource is released only if it was created; eglCore is released last, after the GL
        // drawers have deleted their objects. If EglEnv construction itself failed, that final
        // call throws and the caller prints it.
        if (videoEncoder != null) {
            videoEncoder.release();
        }
        if (transcoder != null) {
            transcoder.release();
        }
        if (muxerWriter != null) {
            muxerWriter.stopAndRelease();
        }

        if (remuxer != null) {
            remuxer.requestStop();
            remuxer.stop();
        }

        if (filterPipeline != null) {
            filterPipeline.release();
        }

        if (backgroundDrawer != null) {
            backgroundDrawer.release();
        }
        if (watermarkDrawer != null) {
            watermarkDrawer.release();
        }

        if (outputRenderer != null) {
            outputRenderer.release();
        }
        if (bitmapOverlay != null) {
            bitmapOverlay.release();
        }
        if (textOverlay != null) {
            textOverlay.release();
        }
        if (renderPipeline != null) {
            renderPipeline.release();
        }
        if (frameDrawer != null) {
            frameDrawer.release();
        }

        eglCore.release();
    }

    // 初始化渲染管
    private void setupTextureGrid() {
        // Adds one screen rectangle per tile, all sampling the same cropped region; for example,
        // content 1440x1280 with 2 columns gives tiles (0,0,720,1280) and (720,0,1440,1280).
        renderPipeline = new RenderPipeline(eglCore);
        Rect rect = new Rect();
        int itemWidth = videoWidth / gridColumns;
        int itemHeight = rotatedHeight / gridRows;
        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < gridColumns; j++) {
                rect.left = (j * itemWidth);
                rect.right = (rect.left + itemWidth);
                rect.top = (i * itemHeight);
                rect.bottom = (rect.top + itemHeight);
                float[] coords = toGlRect(rect);
                renderPipeline.addCoords(coords);
            }
        }
        // The filter is added before init so the pipeline is initialized with it in place.
        renderPipeline.setCoords(TEXTURE_COORDS);
        //添加渲染滤镜(遮罩滤镜)
        if (filterPipeline !=null){
            renderPipeline.addFilter(filterPipeline);
        }
        renderPipeline.init();
    }

    // 初始化背景绘制
    private void setupBackground() {
        // Rebuilt on each call, with the same tile rectangles as the render pipeline so the
        // background lines up with the video tiles; a background image is loaded only for a
        // positive resource id.
        if (backgroundDrawer != null) {
            backgroundDrawer.release();
        }
        backgroundDrawer = new BackgroundDrawer(this.eglCore);
        if (backgroundResId > 0) {
            backgroundDrawer.setBackground(context, backgroundResId);
        }
        Rect rect = new Rect();

        int itemWidth = videoWidth / gridColumns;
        int itemHeight = rotatedHeight / gridRows;
        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < gridColumns; j++) {
                rect.left = (j * itemWidth);
                rect.right = (rect.left + itemWidth);
                rect.top = (i * itemHeight);
                rect.bottom = (rect.top + itemHeight);
                float[] coords = toGlRect(rect);
                backgroundDrawer.addCoords(coords);
            }
        }
        backgroundDrawer.setCoords(TEXTURE_COORDS);
        backgroundDrawer.init();
    }

    // 设置水印
    private void setupWatermark() {
        // Lays out one strip for each positive border, inside the padding: the left and right
        // strips span the canvas height between the vertical paddings, the top and bottom strips
        // span the width between the horizontal paddings; for example, paddingLeft 10 and
        // watermarkLeft 40 give a left strip from x = 10 to 50.
        if (!hasWatermark) {
            return;
        }
        if (watermarkDrawer != null) {
            watermarkDrawer.release();
        }
        this.watermarkDrawer = new WatermarkDrawer(this.eglCore, this.context);
        Rect rect = new Rect();
        if (watermarkLeft > 0) {
            rect.left = paddingLeft;
            rect.right = (rect.left + watermarkLeft);
            rect.top = paddingTop;
            rect.bottom = (videoHeight - paddingBottom);
            drawWatermarkRect(rect);
        }
        if (watermarkRight > 0) {
            rect.left = (outputWidth - paddingRight - watermarkRight);
            rect.right = (rect.left + watermarkRight);
            rect.top = paddingTop;
            rect.bottom = (videoHeight - paddingBottom);
            drawWatermarkRect(rect);
        }
        if (watermarkTop > 0) {
            rect.left = paddingLeft;
            rect.right = (outputWidth - paddingRight);
            rect.top = paddingTop;
            rect.bottom = (rect.top + watermarkTop);
            drawWatermarkRect(rect);
        }
        if (watermarkBottom > 0) {
            rect.left = paddingLeft;
            rect.right = (outputWidth - paddingRight);
            rect.top = (videoHeight - watermarkBottom - paddingBottom);
            rect.bottom = (rect.top + watermarkBottom);
            drawWatermarkRect(rect);
        }
        this.watermarkDrawer.setScale(3.0f / sourceWidth, 3.0f / sourceHeight);
    }

    /**
     * Both modes do the same thing: the strip's screen position and its texture coordinates cover
     * the same canvas region, and each call re-initializes the drawer.
     */
    private void drawWatermarkRect(Rect rect) {
        if (mode == MODE_CONVERT) {
            this.watermarkDrawer.setPositions(toGlRectPlain(rect));
            this.watermarkDrawer.setTexCoords(toGlRectFlipped(rect));
            this.watermarkDrawer.init();
            return;
        }
        this.watermarkDrawer.setPositions(toGlRectPlain(rect));
        this.watermarkDrawer.setTexCoords(toGlRectFlipped(rect));
        this.watermarkDrawer.init();
        return;
    }


    public boolean isInRange(long pts) {
        // Timestamps arrive in nanoseconds and are divided into microseconds; for example,
        // 2,500,000,000 ns becomes 2,500,000 µs, which is in range for start 2,000,000 and end
        // 5,000,000, and an endMicros of 0 or less leaves the end open.
        pts /= 1000L;
        return (pts >= this.startMicros) && ((this.endMicros <= 0L) || (pts <= this.endMicros));
    }

    /**
     * Decodes until the output reaches end of stream and renders only the frames inside the trim
     * range. It returns RESULT_CANCELLED as soon as cancel is seen.
     */
    int encodeLoop() {
        // checkFirstPts and useEncoderPts are int flags for the timestamp workaround below;
        // maxFramesOut at Integer.MAX_VALUE places no limit on frames.
        int framesOut = 0;
        int checkFirstPts = 1;
        int useEncoderPts = 0;
        int maxFramesOut = Integer.MAX_VALUE;
        while (!this.videoEncoder.isOutputEos()) {
            if (this.cancelled) {
                return RESULT_CANCELLED;
            }
            // Only when step returns true is a new frame latched and possibly encoded; otherwise
            // the loop just polls again.
            boolean gotFrame = this.videoEncoder.step();
            // Coordinate updates are applied here, on the thread whose context owns the GL
            // objects.
            if (this.updateMatrixPending) {
                updateMatrices();
                this.updateMatrixPending = false;
            }
            if (gotFrame) {
                this.renderPipeline.updateFrame();
                this.renderPipeline.getSurfaceTexture().updateTexImage();
                long pts = this.renderPipeline.getSurfaceTexture().getTimestamp();
                // Below API 21, the first positive timestamp is checked once; if it exceeds the
                // threshold, the decoder's own presentation time replaces the SurfaceTexture
                // timestamp for the rest of the run.
                if ((Build.VERSION.SDK_INT < 21) && (checkFirstPts != 0) && (pts > 0L)) {
                    if (pts > 600000000000L) {
                        useEncoderPts = 1;
                    }
                    checkFirstPts = 0;
                }
                if ((Build.VERSION.SDK_INT <= 21) && (useEncoderPts != 0)) {
                    pts = this.videoEncoder.getPresentationTimeNs();
                }
                // Frames outside the trim range are decoded but neither drawn nor encoded.
                if ((framesOut < maxFramesOut) && (isInRange(pts))) {
                    renderFrame(pts);
                    framesOut++;
                }
                if (this.converterListener != null) {
                    float progress = this.videoEncoder.getProgress();
                    if (progress > 1.0f) {
                        progress = 1.0f;
                    }
                    // Video progress is capped at 1 and scaled into the first 75%; for example,
                    // 0.4 becomes 30 / 100 = 0.3.
                    float scaled = 75.0f * progress;
                    this.converterListener.onProgress(scaled / 100.0F);
                }
            }
        }
        // Flushes the video encoder to end of stream before the mixer writes audio into the same
        // muxer.
        this.muxerWriter.drainEncoder(true);

        // 音频混流
        this.transcoder.start(new AudioMixer.ProgressListener() {
            @Override
            public void onProgress(float progress) {
                // Maps audio progress into 0.75 to 1.0; for example, 0.5 gives 0.875.
                float mainProgress = 0.75F + 0.25F * progress;
                if (converterListener != null) {
                    converterListener.onProgress(mainProgress);
                }
            }
        });

        if (this.converterListener != null) {
            this.converterListener.onProgress(1.0f);
        }

        // Zero or one rendered frame returns resultNoFrames, which is 2 unless changed.
        return framesOut <= 1 ? resultNoFrames : RESULT_SUCCESS;
    }

    /**
     * 视频帧渲染
     * @param pts 帧时间戳（纳秒）
     */
    private void renderFrame(long pts) {
        // Two passes: the frame is drawn into the framebuffer at framebuffer size, then
        // frameDrawer draws that texture onto the encoder surface at encoder size; glFinish makes
        // the first pass complete before its texture is sampled.
        this.renderPipeline.getSurfaceTexture().getTransformMatrix(this.textureMatrix);
        drawFrame(this.renderPipeline.getTextureId(), this.textureMatrix, true, this.outputHeight, this.renderWidth);
        GLES20.glViewport(0, 0, this.encodeWidth, this.renderHeight);
        GLES20.glFinish();
        this.frameDrawer.draw(this.framebufferTexture, this.identityMatrix, this.frameMatrix);
        // The presentation time is made relative to the trim start in nanoseconds; for example,
        // pts 3,000,000,000 with startMicros 1,000,000 gives 2,000,000,000.
        this.eglCore.setPresentationTime(pts - this.startMicros * 1000L);
        this.eglCore.makeCurrent(EglEnv.SurfaceType.encoder);
        // Collects encoded output so far without ending the stream.
        this.muxerWriter.drainEncoder(false);
    }

    /**
     * Replaces any earlier framebuffer with an RGBA texture of the given size, no initial data,
     * attached as color attachment 0; an incomplete status is only logged, not thrown.
     */
    private void createFramebuffer(int width, int height) {
        releaseFramebuffer();
        // glTexImage2D below acts on the texture bound to GL_TEXTURE_2D, so createTexture has to
        // leave the new texture bound.
        this.framebufferTexture = GlUtil.createTexture();
        // 绑定纹理对象
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // 解绑
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        GlUtil.checkGlError("initFrameBuff");
        this.framebufferId = framebuffers[0];
        // 绑定帧缓冲对象
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
        // 关联纹理对象(作为帧缓冲对象的 输出端)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, framebufferTexture, 0);
        // 验证帧缓冲对象
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("VideoConverter", "GL framebuffer is not complete");
        } else {
            Log.e("VideoConverter", "GL framebuffer is  complete");
        }
        // 解绑
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void releaseFramebuffer() {
        // An id of -1 means there is nothing to delete.
        if(this.framebufferTexture >= 0) {
            GLES20.glDeleteTextures(1, new int[]{this.framebufferTexture}, 0);
        }
        if(this.framebufferId >= 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{this.framebufferId}, 0);
        }
    }

    /**
     * Builds every drawer that drawFrame uses, after the target surface is current; it also fills
     * endMicros here for play mode, where prepareEncoder does not run.
     */
    private void prepareFilters() throws IOException {
        if (this.endMicros < 0L) {
            this.endMicros = (AudioUtils.getDuration(this.inputPath) * 1000L);
        }
        // The identity matrix replaces the texture transform once outputRenderer has already
        // applied it.
        Matrix.setIdentityM(this.identityMatrix, 0);
        if (filterPipeline != null) {
            filterPipeline.init();
            this.filterPipeline.setSize(sourceWidth, sourceHeight);
        }
        this.frameDrawer = new FrameDrawer();
        Matrix.setIdentityM(this.frameMatrix, 0);
        Matrix.setIdentityM(this.textureMatrix, 0);
        if (this.bitmaps.size() > 0) {
            // An existing bitmap overlay is released and refilled rather than replaced.
            if (this.bitmapOverlay == null) {
                this.bitmapOverlay = new BitmapOverlay(this.eglCore);
            } else {
                this.bitmapOverlay.release();
            }
            // A shorter bitmapRects or bitmapFlips list makes get throw IndexOutOfBoundsException.
            for (int i = 0; i < this.bitmaps.size(); i++) {
                Rect rect = this.bitmapRects.get(i);
                boolean flip = this.bitmapFlips.get(i).booleanValue();
                float[] coords = toGlRectWithFlag(rect, flip);
                this.bitmapOverlay.addOverlay(this.bitmaps.get(i), coords);
            }
            this.bitmapOverlay.init();
        }

        setupWatermark();
        // Passed outputHeight and renderWidth, which prepareMetadata set equal to the encoder
        // size.
        createFramebuffer(this.outputHeight, this.renderWidth);
        setupBackground();
        // The fallback pass that drawFrame uses when no filter produced a texture; it copies the
        // input through the given matrix using full-screen vertices.
        this.outputRenderer = new OutputRenderer(this.eglCore, this.sourceWidth, this.sourceHeight);
        this.outputRenderer.setVertices(GlUtil.VERTICES);
        this.outputRenderer.setTexCoords(GlUtil.TEX_COORDS);
        this.outputRenderer.init();
        applyTextOverlay();
        applyImageOverlay();
    }

    /**
     * Rebuilds the overlays, watermark, framebuffer and background on the play-mode render thread;
     * unlike prepareFilters, it always creates a new BitmapOverlay and leaves filterPipeline,
     * frameDrawer and outputRenderer as they are. Any exception is printed and the remaining steps
     * are skipped.
     */
    private void setupForRestart() {
        try {
            Matrix.setIdentityM(this.frameMatrix, 0);
            Matrix.setIdentityM(this.textureMatrix, 0);
            if (this.bitmaps.size() > 0) {
                this.bitmapOverlay = new BitmapOverlay(this.eglCore);
                for (int i = 0; i < this.bitmaps.size(); i++) {
                    Rect rect = this.bitmapRects.get(i);
                    boolean flip = this.bitmapFlips.get(i).booleanValue();
                    float[] coords = toGlRectWithFlag(rect, flip);
                    this.bitmapOverlay.addOverlay(this.bitmaps.get(i), coords);
                }
                this.bitmapOverlay.init();
            }
            setupWatermark();
            createFramebuffer(this.outputHeight, this.renderWidth);
            setupBackground();
            applyTextOverlay();
            applyImageOverlay();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until onFrameAvailable sets frameReady, waking at least every 10 s; clearing
     * frameReady afterwards lets the next callback through without an error.
     */
    public void waitForFrame() {
        synchronized(this.frameLock) {
            while (!this.frameReady) {
                try {
                    this.frameLock.wait(10000L);
                    // A wake with no frame throws unless waitingForFrame is set, which allows
                    // indefinite waiting.
                    if ((!this.frameReady) && (!this.waitingForFrame)) {
                        throw new RuntimeException("videoConverter frame wait timed out");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // frameAvailable ends the wait early so the render loop can stop.
                if (this.frameAvailable) {
                    break;
                }
            }

            this.frameReady = false;
        }
        GlUtil.checkGlError("before updateTexImage");
    }

    /**
     * frameAvailable is the stop flag: the loop runs while it is false, and each pass applies any
     * pending restart or coordinate update, waits for a frame, latches it and draws straight to
     * the TextureView at the view's size.
     */
    void renderSurfaceLoop() {
        this.drawingActive = true;
        while (!this.frameAvailable) {
            // The rebuild runs first and releaseOptional afterwards, so overlays flagged in
            // pendingOverlays end up null and are skipped by drawFrame.
            if (this.restartPending) {
                setupForRestart();
                this.restartPending = false;
                releaseOptional();
            }
            if (this.updateMatrixPending) {
                updateMatrices();
                this.updateMatrixPending = false;
            }
            waitForFrame();
            // Checked again after waking so that a stop request is not followed by one more draw.
            if (this.frameAvailable) {
                return;
            }
            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(this.textureMatrix);
            drawFrame(this.oesTextureId, this.textureMatrix, false, this.textureView.getWidth(), this.textureView.getHeight());
            this.eglCore.makeCurrent(EglEnv.SurfaceType.external);
        }
        // Reached only when the loop ends through its condition, not through the early return.
        releaseFramebuffer();
        this.backgroundDrawer.release();
        this.drawingActive = false;
    }


    /**
     * 图像处理逻辑
     *
     * @param texture        转码视频流绑定的纹理
     * @param matrix         转码视频流输入纹理数据需要做的变换
     * @param toFramebuffer  是否绘制到帧缓冲
     * @param width          视口宽度
     * @param height         视口高度
     */
    public void drawFrame(int texture, float[] matrix,
                          boolean toFramebuffer, int width, int height) {
        // -1 means no filter output yet.
        int currentTexture = -1;

        // 转码视频(帧纹理数据与图像滤镜处理)
        if (this.filterPipeline != null) {
            // The filter is drawn at the unrotated raw size; a negative return falls through to
            // the fallback below.
            currentTexture = this.filterPipeline.drawFrame(texture, matrix, this.rawWidth, this.rawHeight, false);
        }

        // After outputRenderer applies the SurfaceTexture matrix while copying to a plain texture,
        // later drawers must use the identity matrix so the transform is not applied twice.
        if (currentTexture < 0) {
            outputRenderer.setMatrix(matrix);
            outputRenderer.setInputTexture(texture);
            currentTexture = outputRenderer.drawToTexture();
            matrix = this.identityMatrix;
        }

        // The viewport is global state, so setting it before binding the framebuffer still applies
        // to it.
        GLES20.glViewport(0, 0, width, height);
        // 绑定frambuffer
        if (toFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        }

        // A custom clear color wins; otherwise the clear is transparent when a background resource
        // is set, and opaque black when none is.
        if (clearColorSet) {
            GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
        } else if (backgroundResId >= 1) {
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        } else {
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Draw order sets what lies on top: watermark strips, then the background with the video
        // tiles, then text, the image sequence and bitmaps; backgroundDrawer is used without a
        // null check, so it must already exist.
        if (watermarkDrawer != null) {
            watermarkDrawer.setMatrix(matrix);
            watermarkDrawer.draw(currentTexture);
        }
        backgroundDrawer.setMatrix(matrix);
        backgroundDrawer.draw(currentTexture);

        if (this.textOverlay != null) {
            this.textOverlay.update();
            // The text overlay samples using the background drawer's texture coordinate buffer.
            this.textOverlay.drawFrame(currentTexture, this.backgroundDrawer.getTexCoordBuffer(), matrix);
        }
        if (this.imageOverlay != null) {
            this.imageOverlay.update();
            this.imageOverlay.draw();
        }
        if (bitmapOverlay != null) {
            bitmapOverlay.draw();
        }
        // Unbinding returns later draws to the window or encoder surface.
        if (toFramebuffer) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Runs on the SurfaceTexture callback thread; a second frame arriving before waitForFrame
        // consumed the first throws, and notifyAll wakes the waiting render thread.
        synchronized (this.frameLock) {
            if (this.frameReady) {
                throw new RuntimeException("last onFrameAvailable no process");
            }
            this.frameReady = true;
            this.frameLock.notifyAll();
            return;
        }
    }

    private void releaseOptional() {
        // The masks clear single bits: 0xFFFFFFF7 clears 0x8, 0xFFFFFFFE clears 0x1 and 0xFFFFFFFB
        // clears 0x4; each bit is cleared even if its object was already null.
        if ((this.pendingOverlays & 0x8) == 8) {
            if (this.textOverlay != null) {
                this.textOverlay.release();
                this.textOverlay = null;
            }
            this.pendingOverlays &= 0xFFFFFFF7;
        }
        if ((this.pendingOverlays & 0x1) == 1) {
            if (watermarkDrawer != null) {
                watermarkDrawer.release();
                watermarkDrawer = null;
            }
            this.pendingOverlays &= 0xFFFFFFFE;
        }
        if ((this.pendingOverlays & 0x4) == 4) {
            if (bitmapOverlay != null) {
                bitmapOverlay.release();
                bitmapOverlay = null;
            }
            this.pendingOverlays &= 0xFFFFFFFB;
        }
    }

    /**
     * Pushes the current TEXTURE_COORDS into both drawers; the loops call it when
     * updateMatrixPending is set, so the GL change happens on the render thread.
     */
    public void updateMatrices() {
        if (renderPipeline != null) {
            renderPipeline.setCoords(TEXTURE_COORDS);
        }
        if (backgroundDrawer != null) {
            backgroundDrawer.setCoords(TEXTURE_COORDS);
        }
    }

    /**
     * Runs runConversion on its own thread and keeps any Throwable that escapes it in error.
     */
    private static class ConversionRunner implements Runnable {
        private Throwable error;
        private VideoConverter converter;

        private ConversionRunner(VideoConverter converter) {
            this.converter = converter;
        }

        @Override
        public void run() {
            try {
                this.converter.runConversion();
            } catch (Throwable err) {
                this.error = err;
                err.printStackTrace();
            }
        }

        public static void startThread(VideoConverter converter) {
            try {
                ConversionRunner runner = new ConversionRunner(converter);
                new Thread(runner, "codec test").start();
                // error is read on the calling thread right after start, without waiting for the
                // new thread.
                if (runner.error != null) {
                    throw runner.error;
                }
            } catch (Throwable thrown) {
                // Rethrows any Throwable, including a checked one, without declaring it: the cast
                // to T is unchecked and erased, and the RuntimeException return type only lets the
                // call be written after throw.
                throw ConversionRunner.<RuntimeException>sneakyThrow(thrown);
            }
        }

        // 不声明受检异常地重新抛出
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Returns true whether or not the file existed or was deleted; false only when an exception
     * was caught.
     */
    public static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            return true;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    public void setStartSeconds(int seconds) {
        // For example, 5 becomes 5000, which prepareMetadata passes on through trimmedRotation.
        this.startSeconds = seconds * 1000;
    }

    /**
     * The OES texture that receives play-mode frames through surfaceTexture.
     */
    int oesTextureId;
    SurfaceTexture surfaceTexture;
    TextureView.SurfaceTextureListener surfaceTextureListener;
    OutputRenderer outputRenderer;

    FrameDrawer frameDrawer;
    /**
     * frameMatrix goes to frameDrawer and identityMatrix replaces the texture transform, both
     * reset to identity in prepareFilters; textureMatrix receives the SurfaceTexture transform for
     * each frame.
     */
    private float[] frameMatrix = new float[16];
    private final float[] identityMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    /**
     * frameAvailable stops renderSurfaceLoop; restartPending and updateMatrixPending request work
     * on the render thread; waitingForFrame turns off the frame-wait timeout error.
     */
    boolean frameAvailable = false;
    boolean restartPending = false;
    boolean updateMatrixPending = false;
    boolean keepAspect = true;
    boolean waitingForFrame = false;
    /**
     * A value of 1 or more makes drawFrame clear to transparent, and a positive value loads that
     * resource as the background.
     */
    int backgroundResId = 0;
    boolean cropEnabled = false;
    MediaFormat outputFormat = null;
    boolean useBackground = true;
    /**
     * -1 means the framebuffer texture or object does not exist.
     */
    int framebufferTexture = -1;
    int framebufferId = -1;
    /**
     * Guards frameReady, which passes one frame at a time between the SurfaceTexture callback and
     * the render thread.
     */
    Object frameLock = new Object();
    boolean frameReady = false;
    /**
     * Values compared with mode.
     */
    public static final int MODE_CONVERT = 0;
    public static final int MODE_PLAY = 1;
    /**
     * Values passed to onFinished, along with resultNoFrames.
     */
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_CANCELLED = 3;
    //转码成功
    public static final int RESULT_SUCCESS = 0;

}
