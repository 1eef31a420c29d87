/*
 * Shows a fullscreen crop dialog around an ImageCropPreview. The constructor wires every button to
 * the preview, then loads a downsampled bitmap once the preview has a size. Crop bounds are kept
 * in percent of the full image (0..100 on both axes). The size indicator turns them into pixels
 * using the original dimensions read by loadImage. Aspect buttons call back into this dialog's
 * onClick, and OK hands the preview's bounds, rotation, circle and flip state to the
 * OnCropEventListener set beforehand, then closes the dialog.
 */
package com.ixritec.imageartlab.Image;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ZoomWidget;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.widgets.ZoomButton;
import com.ixritec.imageartlab.controls.widgets.aspectButton;

public class ImageCropperDialog extends AlertDialog implements View.OnClickListener {
    public ImageCropPreview imagePreview;
    public ImageButton lockButton;
    public ImageButton circleButton;
    public ImageButton flipHButton;
    public ImageButton flipVButton;
    private ImageButton rotateCWButton;
    private ImageButton rotateCCWButton;
    private ImageButton cancelButton;
    private ImageButton okButton;
    private ImageButton maximizeButton;
    private LinearLayout aspectButtonsHolder;
    private LinearLayout.LayoutParams lParamsAspectButtons;
    private TextView sizeIndicator;
    AppCompatCheckBox useNewDims;

    public Bitmap image;
    /**
     * Full-resolution width and height of the source image. It stays null until loadImage reads
     * them, and it is the basis for converting percent crop sizes to pixels.
     */
    int [] actualImSize;
    /**
     * A single array reused for every size update. When the checkbox is ticked, OK passes this
     * same array to the listener.
     */
    int [] actualImSizeCropped = new int [2];
    public ZoomWidget zoomWidget;
    ZoomButton zoomButton;

    public ImageCropperDialog(Context context, ImageSource imageSource,
                              final RectF cropBounds, final int rotation, final boolean circular,
                              final boolean useInitialBounds, final boolean flipH, final boolean flipV,
                              boolean allowDimensions) {
        super(context);

        // dialogLayout is a field initializer, which Java runs right after super(context) returns.
        // It is therefore already inflated here, even though it is declared further down.
        setView(dialogLayout);

        imagePreview = dialogLayout.findViewById(R.id.cropper_preview);

        // the image can only be loaded once the preview has been laid out and knows its size
        imagePreview.post(new Runnable() {
            @Override
            public void run() {
                loadImage(imageSource, imagePreview.getWidth(), imagePreview.getHeight());

                // image stays null when the source is invalid, is neither a local file nor an
                // asset, or fails to load. In those cases the preview is left without an image.
                if(image != null) {
                    // Without useInitialBounds the crop starts as the whole image, from 0 to 100
                    // percent on both axes.
                    imagePreview.setImage(image, (useInitialBounds?cropBounds:new RectF(0, 0, 100, 100) ),
                                          rotation, circular, flipH, flipV);
                }
            }
        });

        rotateCWButton = dialogLayout.findViewById(R.id.crop_rot_cw);
        rotateCWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.rotateImg(true);
            }
        });

        rotateCCWButton = dialogLayout.findViewById(R.id.crop_rot_ccw);
        rotateCCWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.rotateImg(false);
            }
        });

        okButton = dialogLayout.findViewById(R.id.crop_ok);

        lockButton = dialogLayout.findViewById(R.id.crop_lock);
        circleButton = dialogLayout.findViewById(R.id.crop_circle);

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview's flag is the source of truth: it is flipped first, then the
                // button's selection is read back from it.
                imagePreview.toggleLockAspect( !imagePreview.lockAspect );
                lockButton.setSelected(imagePreview.lockAspect);
            }
        });

        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.circularCrop = !imagePreview.circularCrop;
                imagePreview.invalidate();
                circleButton.setSelected(imagePreview.circularCrop);
            }
        });

        // Only the button's look is set here. The preview gets its circular flag later through
        // setImage in the posted runnable.
        circleButton.setSelected(circular);

        cancelButton = dialogLayout.findViewById(R.id.crop_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        maximizeButton = dialogLayout.findViewById(R.id.crop_all);
        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.maximize();
            }
        });

        flipHButton = dialogLayout.findViewById(R.id.crop_flip_h);
        flipVButton = dialogLayout.findViewById(R.id.crop_flip_v);

        flipHButton.setSelected(flipH);
        flipVButton.setSelected(flipV);

        flipHButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.flipH = !imagePreview.flipH;
                imagePreview.invalidate();
                flipHButton.setSelected(imagePreview.flipH);
            }
        });
        flipVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.flipV = !imagePreview.flipV;
                imagePreview.invalidate();
                flipVButton.setSelected(imagePreview.flipV);
            }
        });

        aspectButtonsHolder = dialogLayout.findViewById(R.id.aspect_buttons_holder);
        // Aspect buttons are 40dp squares with a 2dp margin on every side, and this one params
        // object is shared by all of them.
        lParamsAspectButtons = new LinearLayout.LayoutParams
                (commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(40));
        int margin = commonFuncs.dpToPxInt(2);
        lParamsAspectButtons.leftMargin = margin;
        lParamsAspectButtons.topMargin = margin;
        lParamsAspectButtons.bottomMargin = margin;
        lParamsAspectButtons.rightMargin = margin;

        // Buttons are added left to right in this order. Each one routes its click to this
        // dialog's onClick.
        addAspect(1, 1);
        addAspect(16, 9);
        addAspect(4, 3);
        addAspect(3, 2);
        addAspect(9, 16);
        addAspect(3, 4);
        addAspect(2, 3);
        addAspect(4, 6);
        addAspect(6, 8);

        sizeIndicator = dialogLayout.findViewById(R.id.newsize_indicator);

        imagePreview.setListener(new ImageCropPreview.OnCropPreviewAction() {
            @Override
            public void cropSizeChanged(float newW, float newH, boolean isRotated) {
                // Until loadImage has read the dimensions, and after a failed load, size changes
                // leave the indicator text unchanged.
                if(actualImSize != null) {
                    // crop size is given in percent of the full image
                    actualImSizeCropped[0] = (int) ((newW / 100.0f) * actualImSize[0]);
                    // For example, newH 25 on a 3000-pixel-high image gives 750; the int cast
                    // truncates any fraction.
                    actualImSizeCropped[1] = (int) ((newH / 100.0f) * actualImSize[1]);

                    sizeIndicator.setText(actualImSizeCropped[0] + "x" + actualImSizeCropped[1]);
                }
            }
        });

        zoomWidget = dialogLayout.findViewById(R.id.cropper_zoomWidget);

        zoomWidget.setChild(imagePreview);
        imagePreview.setZoomWidget(zoomWidget);

        zoomButton = dialogLayout.findViewById(R.id.cropper_zoomButton);
        // Lets the zoom button follow zoom changes made directly on the widget.
        zoomWidget.setNotifyOnChange(zoomButton);

        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean checked) {
                zoomWidget.toggleZoom(checked);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });

        useNewDims = dialogLayout.findViewById(R.id.cropper_use_newdims);

        // Hides both the pixel size readout and the checkbox that decides whether OK passes pixel
        // dimensions.
        if(!allowDimensions) {
            sizeIndicator.setVisibility(View.GONE);
            useNewDims.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cropListener != null) {
                    RectF crop = imagePreview.getCropBounds();
                    // Only a non-empty crop reaches the listener. A null or zero-sized crop closes
                    // the dialog with no callback.
                    if(crop != null && crop.width() > 0 && crop.height() > 0) {
                        ImageSource tmpSrc = new ImageSource();
                        tmpSrc.setAssetsPath(null, true);

                        // The dimensions passed are the last size the preview reported through
                        // cropSizeChanged, or null when the checkbox is not ticked.
                        cropListener.cropDone(crop, imagePreview.getImageRotation(),
                                              imagePreview.circularCrop, imagePreview.flipH, imagePreview.flipV,
                                              ((useNewDims.isChecked()) ? actualImSizeCropped : null) );
                    }
                }

                // Runs whether or not the listener was called, so OK always closes the dialog.
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the buttons created in addAspect register this dialog as their click listener. Any
        // other view is ignored.
        if(v instanceof aspectButton) {
            aspectButton btn = (aspectButton) v;

            if(imagePreview != null) {
                imagePreview.setAspectAndLock(btn.aspectX, btn.aspectY);
                lockButton.setSelected(imagePreview.lockAspect);
            }
        }
    }

    public void setAspectAndLock(final int aspectX, final int aspectY) {
        if(imagePreview != null) {
            // Posting puts this behind the load runnable queued in the constructor, so the aspect
            // is applied after setImage. The lock button is marked selected at once.
            imagePreview.post(new Runnable() {
                @Override
                public void run() {
                    imagePreview.setAspectAndLock(aspectX, aspectY);
                }
            });
            lockButton.setSelected(true);
        }
    }

    public void lockAspect(final boolean lock) {
        if(imagePreview != null) {
            // Posted for the same ordering reason as in setAspectAndLock. The button state is
            // updated immediately rather than when the runnable runs.
            imagePreview.post(new Runnable() {
                @Override
                public void run() {
                    imagePreview.toggleLockAspect(lock);
                }
            });
            lockButton.setSelected(lock);
        }
    }

    public void setCircularSupported(boolean supported) {
        // Hiding the button only removes the toggle. The circular value passed to the constructor
        // is still applied to the preview.
        circleButton.setVisibility(supported?View.VISIBLE:View.GONE);
    }

    private View dialogLayout = getLayoutInflater().inflate(R.layout.image_cropper_dialog, null);

    public interface OnCropEventListener {
        /**
         * Receives the final preview state. dimensionsIfNeeded holds the cropped pixel width and
         * height, or null when the checkbox is not ticked.
         */
        void cropDone(RectF bounds, int imageRotation, boolean circular, boolean flipH, boolean flipV, int [] dimensionsIfNeeded);
    }

    OnCropEventListener cropListener = null;
    public void setCropListener(OnCropEventListener listener) {
        cropListener = listener;
    }


    private void addAspect(final int aspectX, final int aspectY) {
        // Passing this makes the dialog's onClick handle the button, using the ratio stored on it.
        aspectButton cropperAspect = new aspectButton(dialogLayout.getContext(), aspectX, aspectY, this);
        cropperAspect.setBackgroundDrawable(dialogLayout.getResources().getDrawable(R.drawable.crop_button));
        aspectButtonsHolder.addView(cropperAspect, lParamsAspectButtons);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stretching the window to match the parent and setting the fullscreen flag makes the
        // dialog cover the whole screen instead of using the default dialog size.
        if(getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setFlags(  WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void loadImage(ImageSource imageSource, int reqWidth, int reqHeight) {
        try {
            // Returning here leaves image and actualImSize null, so the constructor's runnable
            // skips setImage and the size indicator never updates.
            if (!imageSource.checkValid()) {
                return;
            }

            if (imageSource.getSourceType() == ImageSource.SourceType.local_file) {
                actualImSize = commonFuncs.getDimensionsFromPath(imageSource.getPath());
                // The sample size comes from the full dimensions and the preview's size, so the
                // bitmap is decoded at a reduced resolution. actualImSize keeps the full size for
                // the pixel readout.
                image = commonFuncs.getBitmapFromPath(imageSource.getPath(),
                        commonFuncs.getInSampleSize(actualImSize[0], actualImSize[1],
                                reqWidth, reqHeight));
            } else if (imageSource.getSourceType() == ImageSource.SourceType.assets) {
                String path = imageSource.getPath();

                // For an asset folder, the first entry listed is shown. An empty folder throws on
                // subImages[0], which the catch below handles.
                if (imageSource.isAssetFolder()) {
                    String[] subImages = this.getContext().getAssets().list(imageSource.getPath());
                    path += "/" + subImages[0];
                }
                actualImSize = commonFuncs.getDimensionsFromAssets(path, dialogLayout.getContext());
                image = commonFuncs.loadBitmapFromAsset(dialogLayout.getContext(),
                        path,
                        commonFuncs.getInSampleSize(actualImSize[0], actualImSize[1],
                                reqWidth, reqHeight));
            }
        }
        catch(Exception e) {
            // Any failure, including errors from listing or decoding assets, shows a short toast
            // and closes the dialog.
            Toast.makeText(dialogLayout.getContext(), "Error loading image", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
