package com.dorletra.chadafm.helper

/** One station: its key in the list it came from, its name, stream link and logo URL. */
class Radio(val id: String?, val name: String?, val link: String?, val logo: String?)
