/*
 * Package-private interface that declares no methods.
 */
package com.calnovex.pns;

interface PnSMarker {
}
