/* Placeholder for the OM SDK service script (omsdk-v1.js), which the OM SDK's maker ships; the library reads it from its assets and hands its text to the OM session. */
