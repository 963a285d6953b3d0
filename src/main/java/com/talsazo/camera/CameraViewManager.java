/*
 * Registers the camera view with React Native. The package contributes no native modules and one
 * view manager, which creates RNCameraView instances under the name RNCamera and exports the
 * mount-error and barcode events as direct events.
 */
package com.talsazo.camera;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

// it is a view group, not a simple view
public class CameraViewManager extends ViewGroupManager<RNCameraView> {

  public static ReactPackage Package = new ReactPackage() {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
      return Arrays.asList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      return Arrays.<ViewManager>asList(
          new CameraViewManager()
      );
    }
  };

  @Override
  public String getName() {
    return "RNCamera";
  }

  @Override
  protected RNCameraView createViewInstance(ThemedReactContext reactContext) {
    return new RNCameraView(reactContext);
  }

  // direct event registration names
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    MapBuilder.Builder<String, Object> builder = MapBuilder.builder();

    // Each event maps its JavaScript name to itself as the registration name; for example,
    // onBarCodeRead maps to {registrationName: onBarCodeRead}.
    for (Events event: Events.values()) {
      builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
    }

    return builder.build();
  }

  // events
  public enum Events {
    EVENT_ON_MOUNT_ERROR("onMountError"),
    EVENT_ON_BAR_CODE_READ("onBarCodeRead");

    private final String mName;

    Events(final String name) {
      mName = name;
    }

    @Override
    public String toString() {
      // toString returns the JavaScript event name, and the exported event table relies on it.
      return mName;
    }
  }

  @Override
  public void onDropViewInstance(RNCameraView view) {
    // The view's onHostDestroy runs before the base manager drops the view.
    view.onHostDestroy();
    super.onDropViewInstance(view);
  }
}
