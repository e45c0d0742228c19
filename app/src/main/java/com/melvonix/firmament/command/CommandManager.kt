package com.melvonix.firmament.command
