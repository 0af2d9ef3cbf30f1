/*
 * An empty launcher activity whose behaviour all comes from AppCompatActivity.
 */
package kr.ac.bravitix;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
