package com.renvovo.idscan.bento.enterprice

/**
 * Base of the server's answers to a journey step.
 */
open class Response
