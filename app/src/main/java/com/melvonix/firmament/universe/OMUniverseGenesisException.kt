/*
 * Single shared exception for using OMUniverse before begin() has been called.
 */
package com.melvonix.firmament.universe

object OMUniverseGenesisException : Exception("OMUniverse is not initialized properly. Please call begin() before using it.")
