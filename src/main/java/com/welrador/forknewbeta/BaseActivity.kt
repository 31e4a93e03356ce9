package com.welrador.forknewbeta

import androidx.appcompat.app.AppCompatActivity

/**
 * App-specific base activity.
 */
abstract class BaseActivity : AppCompatActivity()
