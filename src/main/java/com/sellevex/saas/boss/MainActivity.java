/*
 * Android activity that hosts the Capacitor web app, adding nothing to BridgeActivity's inherited
 * behavior.
 */
package com.sellevex.saas.boss;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
