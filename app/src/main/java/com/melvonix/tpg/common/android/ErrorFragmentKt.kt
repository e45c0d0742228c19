package com.melvonix.tpg.common.android
