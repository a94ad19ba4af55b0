/*
 * Declares a class with no fields, constructor parameters, or methods, so instances carry no
 * state.
 */
package com.calnelor.activemq.monitor

class FanInSum
