/*
 * Empty base class whose only role is to give subclasses the IObject type.
 */
package com.solmevex.kqgiscore.base;

import com.solmevex.kqgiscore.data.IObject;

public class KQObject implements IObject {
}
