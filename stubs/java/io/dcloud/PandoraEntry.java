// Stand-in for the uni-app host's entry Activity, which no registry serves; notifications open it.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
