package embedding;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class EngineActivity extends Activity {
  public FlutterEngine engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = new FlutterEngine(this);
    configureEngine(engine);
  }

  public void configureEngine(FlutterEngine flutterEngine) {
  }
}
