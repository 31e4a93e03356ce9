package com.welrador.forknewbeta
