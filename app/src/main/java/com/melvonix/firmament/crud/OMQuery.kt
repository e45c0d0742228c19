package com.melvonix.firmament.crud
