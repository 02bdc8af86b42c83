/*
 * Shows a Lottie splash animation over a hidden Unity player and reveals the player when the game
 * asks. The animation runs in stages: an intro played once, then an endlessly repeating loop, each
 * with its own sound unless the static variant is used. hideSplashscreen during the intro moves to
 * TERMINATION, so the intro finishes before the splash ends; from the loop it ends at once.
 * terminate releases the sound and animation, shows the player and sends lottieEndEvent to the
 * LottieSplashscreen object. Sound pauses and resumes with the activity lifecycle.
 */
package com.unity3d.player;

import android.animation.Animator;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.RenderMode;

public class UnityLottieActivity extends UnityPlayerActivity {
    private static final String TAG = "Lottie";

    enum AnimationStage {
        NONE, INTRO, LOOP, TERMINATION, END
    }

    /**
     * Moves from NONE to INTRO, then to LOOP or TERMINATION, then to END. hide and the intro end
     * handler read it to decide how to finish.
     */
    private AnimationStage stage = AnimationStage.NONE;

    private LottieAnimationView animationView;

    private MediaPlayer mediaPlayer;

    /**
     * When true, a separate static asset is shown with no segment selection, sound or loop stage.
     */
    private boolean isStatic = false;
    /**
     * When true, the animation is drawn at 1.5 times its size on both axes.
     */
    private boolean isVertical = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before any content view is set, hence before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        String currentCommandLine = getIntent().getStringExtra("unity");

        currentCommandLine = updateUnityCommandLineArguments(currentCommandLine);

        // The updated arguments are written back to the intent before the UnityPlayer is created.
        getIntent().putExtra("unity", currentCommandLine);

        FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(matchParent);
        animationView = new LottieAnimationView(this);
        mUnityPlayer = new UnityPlayer(this, this);
        mUnityPlayer.requestFocus();
        // The player is added after the animation, so it lies on top. It starts INVISIBLE, so the
        // animation shows through until terminate.
        frameLayout.addView(animationView);
        frameLayout.addView(mUnityPlayer);
        setContentView(frameLayout);
        mUnityPlayer.setVisibility(View.INVISIBLE);
        show();
    }

    public void hideSplashscreen() {
        // The game calls this on its own thread: the stage changes on the main thread only
        runOnUiThread(this::hide);
    }

    public void show() {
        // Only starts from NONE or END; calls while a splash is running are ignored.
        if (stage == AnimationStage.NONE || stage == AnimationStage.END) {
            stage = AnimationStage.INTRO;

            animationView.setRenderMode(RenderMode.HARDWARE);
            animationView.enableMergePathsForKitKatAndAbove(true);
            animationView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (isVertical) {
                animationView.setScaleX(1.5f);
                animationView.setScaleY(1.5f);
            }
            animationView.setBackgroundColor(Color.WHITE);

            introStage();
        }
    }

    private void introStage() {
        String lottie = "splashscreen.lottie";
        if (isStatic) {
            lottie = "splashscreen-static.lottie";
        }
        // The composition loads asynchronously, and playback starts only inside this listener.
        LottieCompositionFactory.fromAsset(this, lottie).addListener(composition -> {
            animationView.setComposition(composition);
            animationView.setRepeatCount(0);
            if (!isStatic) {
                // The string is passed as a Lottie marker name, so it must match a marker in the
                // composition exactly, line breaks included.
                animationView.setMinAndMaxFrame("{\r\n"
                    + "\"name\":\"logo_reveal\"\r\n"
                    + "}");
            }
            animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                    if (!isStatic) {
                        try {
                            // Audio failures are swallowed and the animation continues silently.
                            mediaPlayer = new MediaPlayer(); AssetFileDescriptor descriptor = getAssets().openFd("splashscreen.ogg");
                            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                            descriptor.close();
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    // hide arrived during the intro, so the loop is skipped.
                    if (stage == AnimationStage.TERMINATION) {
                        terminate();
                        return;
                    }
                    if (!isStatic) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                            // reset returns the player to its idle state, which setDataSource
                            // needs before the loop sound can be loaded into the same player.
                            mediaPlayer.reset();
                        }
                    }
                    loopStage();
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {
                }
            });
            animationView.playAnimation();
        });
    }

    private void loopStage() {
        stage = AnimationStage.LOOP;
        // Drops the intro listener so its end handler does not run again. A static splash simply
        // stays on its last frame in the LOOP stage.
        animationView.removeAllAnimatorListeners();
        if (isStatic) {
            return;
        }
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.setMinAndMaxFrame("{\r\n"
            + "\"name\":\"loading_screen\"\r\n"
            + "}");
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                if (!isStatic) {
                    // If the intro player was never created, the loop plays without sound.
                    if (mediaPlayer != null) {
                        try {
                            AssetFileDescriptor descriptor = getAssets().openFd("splashscreen_loop.ogg");
                            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                            descriptor.close();
                            mediaPlayer.setLooping(true);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
            }
        });
        animationView.playAnimation();
    }

    public void hide() {
        // INTRO defers the end to the intro's end handler, and LOOP ends at once. END only resends
        // the event, so a late caller is still told. NONE and TERMINATION do nothing.
        switch (stage) {
            case INTRO:
                stage = AnimationStage.TERMINATION;
                break;
            case LOOP:
                terminate();
                break;
            case END:
                UnityPlayer.UnitySendMessage("LottieSplashscreen", "lottieEndEvent", "");
                break;
        }
    }

    private void terminate() {
        // The stage changes at once, so a repeated hide resends the event instead of terminating
        // twice. The cleanup itself is posted to the main thread.
        stage = AnimationStage.END;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (!isStatic) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            if (animationView != null) {
                animationView.removeAllAnimatorListeners();
                animationView.cancelAnimation();
                animationView.setVisibility(View.GONE);
                animationView = null;
            }
            mUnityPlayer.setVisibility(View.VISIBLE);
            UnityPlayer.UnitySendMessage("LottieSplashscreen", "lottieEndEvent", "");
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sound pauses with the activity and is restarted in onResume.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    @Override
    protected void onDestroy() {
        // Releases the media player whatever stage the splash is in.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
