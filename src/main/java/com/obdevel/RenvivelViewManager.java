/*
 * A React Native view manager that shows a native makeup camera for JS views named by REACT_CLASS.
 * JS sends numbered commands through receiveCommand. "create" sets up a chain of steps: SDK init,
 * then a MakeupCam on the inflated CameraView, then a VtoApplier. After that it adds the fragment
 * into the container with the given view id and emits onCreated. The manager keeps one myFragment
 * and one frameLayout, so each new view or create call replaces the last. applyEffect and
 * takePhoto dereference myFragment directly, so they need a prior create and must not follow a
 * finished unMount.
 */
package com.obdevel;

import android.content.Context;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.renvivel.common.PfCommons;
import com.renvivel.perfectlib.CameraView;
import com.renvivel.perfectlib.MakeupCam;
import com.renvivel.perfectlib.VtoApplier;

import java.util.Map;

public class RenvivelViewManager extends SimpleViewManager<FrameLayout> {
  public static final String REACT_CLASS = "RenvivelView";
  public static final String TAG = REACT_CLASS;
  /**
   * Assigned at the start of createFragment, before its camera or applier exist, and set to null
   * only inside the release callback of removeFragment.
   */
  RenvivelViewFragment myFragment;
  ReactApplicationContext context;
  /**
   * Holds the most recently inflated layout; createFragment searches it for the camera surface
   * rather than the root passed with the command.
   */
  FrameLayout frameLayout;

  public RenvivelViewManager(ReactApplicationContext context) {
    this.context = context;
  }

  @Override
  protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
    // With a null parent, the inflated layout's own root layout params are not applied.
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    frameLayout = (FrameLayout) inflater.inflate(R.layout.makeup_cam, null);
    return frameLayout;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  /**
   * Ids shared with getCommandsMap; JS dispatches a command by name and the matching number
   * arrives here as a string.
   */
  public final int COMMAND_CREATE = 1;
  public final int COMMAND_APPLY = 2;
  public final int COMMAND_PHOTO = 3;
  public final int COMMAND_UNMOUNT = 4;

  @Override
  public Map<String, Integer> getCommandsMap() {
    return MapBuilder.of(
      "create", COMMAND_CREATE,
      "applyEffect", COMMAND_APPLY,
      "takePhoto", COMMAND_PHOTO,
      "unMount", COMMAND_UNMOUNT
    );
  }

  @Override
  public void receiveCommand(
    FrameLayout root,
    String commandId,
    ReadableArray args
  ) {
    super.receiveCommand(root, commandId, args);
    // For example "applyEffect" maps to 2, sent as "2", which parses to COMMAND_APPLY; a
    // non-numeric id throws NumberFormatException, and an unknown number matches no case and is
    // ignored.
    int reactNativeViewId = Integer.parseInt(commandId);

    Log.d(TAG, "[Command received] " + commandId);

    switch (reactNativeViewId) {
      case COMMAND_CREATE:
        // Argument 0 is the React tag used both as the fragment container id and as the target of
        // the onCreated event.
        createFragment(root, args.getInt(0));
        break;
      case COMMAND_APPLY:
        applyEffect(args.getMap(0));
        break;
      case COMMAND_PHOTO:
        takePhoto();
        break;
      case COMMAND_UNMOUNT:
        removeFragment(root);
        break;
    }
  }

  /**
   * Registers onCreated as a bubbling event so the JS prop of that name receives the event sent
   * from createVtoApplier.
   */
  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    return MapBuilder.builder()
      .put(
        "onCreated",
        MapBuilder.of(
          "phasedRegistrationNames",
          MapBuilder.of("bubbled", "onCreated")
        ))
      .build();
  }

  private void createFragment(FrameLayout root, int reactNativeViewId) {
    myFragment = new RenvivelViewFragment();
    Log.d(TAG, "Creating fragment to commit");
    ViewGroup parentView = (ViewGroup) root.findViewById(reactNativeViewId).getParent();

    CameraView cameraView = frameLayout.findViewById(R.id.cameraSurfaceView);

    RenvivelLibWrapper wrapper = new RenvivelLibWrapper(context);

    // Each step starts only on the previous step's success; SDK and MakeupCam failures are only
    // logged, so JS never gets onCreated in those cases.
    wrapper.initSdk(new InitialCallback() {
      @Override
      public void onInitialized() {
        MakeupCam.create(cameraView, new MakeupCam.CreateCallback() {
          @Override
          public void onSuccess(MakeupCam makeupCam) {
            Log.d(TAG, "MakeupCam created.");
            // The camera is handed to the fragment before the applier and before the fragment is
            // attached.
            myFragment.setMakeupCam(makeupCam);

            createVtoApplier(makeupCam, reactNativeViewId);
          }

          @Override
          public void onFailure(Throwable throwable) {
            Log.e(TAG, "MakeupCam create failed.", throwable);
          }
        });
      }

      @Override
      public void onFailure(Throwable throwable) {
        Log.e(TAG, "Renvivel initialization failed.", throwable);
      }
    });
  }

  private void removeFragment(FrameLayout root) {
    if (myFragment != null) {
      // Release is asynchronous; the fragment is removed and the field cleared only once the
      // callback runs.
      myFragment.release(() -> {
        // The current activity must be a FragmentActivity or this cast throws.
        FragmentActivity activity = (FragmentActivity) context.getCurrentActivity();
        FragmentManager manager = activity.getSupportFragmentManager();

        manager.beginTransaction().remove(myFragment).commit();

        myFragment = null;
      });

    }
  }

  private void createVtoApplier(MakeupCam makeupCam, int reactNativeViewId) {
    VtoApplier.create(makeupCam, new VtoApplier.CreateCallback() {
      @Override
      public void onSuccess(VtoApplier vtoApplier) {
        myFragment.setApplier(vtoApplier);

        FragmentActivity activity = (FragmentActivity) context.getCurrentActivity();
        FragmentManager manager = activity.getSupportFragmentManager();

        // commitAllowingStateLoss lets the add proceed even after the activity saved its state, at
        // the risk of the transaction not surviving a restore.
        manager
          .beginTransaction()
          .add(reactNativeViewId, myFragment, "RenvivelViewFragment")
          .commitAllowingStateLoss();

        WritableMap event = Arguments.createMap();
        event.putString("message", "created");
        // Uses the same tag as the container, so the event reaches the JS view that sent create.
        context.getJSModule(RCTEventEmitter.class).receiveEvent(reactNativeViewId, "onCreated", event);
      }

      @Override
      public void onFailure(Throwable throwable) {
        final String errorMsg = "VtoApplier create failed. throwable=" + throwable;
        // Only this last failure is also shown to the user.
        Toast.makeText(PfCommons.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        Log.e(TAG, errorMsg);
      }
    });
  }

  // Re-runs the manual layout on every frame.
  void setupLayoutHack(final ViewGroup view) {
    // No code here removes the callback, so once started the loop keeps running.
    Choreographer.getInstance().postFrameCallback(
      new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
          manuallyLayoutChildren(view);
          // Tells global-layout listeners that the children's sizes may have changed after the
          // manual pass.
          view.getViewTreeObserver().dispatchOnGlobalLayout();
          // Reposting from inside doFrame schedules the same callback for the next frame.
          Choreographer.getInstance().postFrameCallback(this);
        }
      });
  }

  // Lays out each child at the parent's full width and half its height.
  void manuallyLayoutChildren(ViewGroup view) {
    for (int i = 0; i < view.getChildCount(); i++) {
      View child = view.getChildAt(i);

      int width = view.getMeasuredWidth();
      // For a 1080×1920 parent each child is measured at exactly 1080×960.
      int heightSlice = view.getMeasuredHeight() / 2;
      child.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(heightSlice, View.MeasureSpec.EXACTLY));
      // Every child is placed at the top-left corner, so children overlap within the top half.
      child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
    }
  }

  /**
   * A null map clears all effects; otherwise productGuid is optional and passes as null, while
   * guid is always read.
   */
  public void applyEffect(ReadableMap product) {
    if (product != null) {
      String productGuid = null;
      if (product.hasKey("productGuid")) {
        productGuid = product.getString("productGuid");
      }
      String itemGuid = product.getString("guid");

      myFragment.applyEffect(productGuid, itemGuid);

    } else {
      myFragment.cleanEffects();
    }
  }

  public void takePhoto() {
    myFragment.takePhoto();
  }

  @ReactProp(name = "compareIndicator")
  public void setCompareIndicator(View view, boolean compareIndicator) {
    Log.d(TAG, "[setCompareIndicator]: " + compareIndicator);

    // A value arriving before create, or after unMount, is only logged and not kept for later.
    if (myFragment != null) {
      myFragment.setCompareIndicator(compareIndicator);
    }
  }
}
