package com.selrovo.todayanimeimage;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Superclass of every activity of the app.
 */
public class BaseActivity extends AppCompatActivity {
}
