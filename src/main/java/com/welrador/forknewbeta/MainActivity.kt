package com.welrador.forknewbeta

/** Внутреннее имя действия запроса разрешений на работу с USB-устройствами. */
private const val ACTION_USB_PERMISSION = "com.welrador.forknewbeta.USB_PERMISSION"
