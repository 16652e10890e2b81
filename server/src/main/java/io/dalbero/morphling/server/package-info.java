@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package io.dalbero.morphling.server;

import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
