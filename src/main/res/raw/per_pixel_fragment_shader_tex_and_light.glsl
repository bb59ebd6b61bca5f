precision mediump float;

uniform float u_Multiplier;
uniform float u_Multiplier2;

varying vec4 v_Color;
varying float v_RefDist;
varying float v_RefDist2;

void main()
{
	// A multiplier of -1 cuts away what lies beyond its reference plane, 1 keeps everything.
	if ((u_Multiplier < 0.0 && v_RefDist < 0.0) || (u_Multiplier2 < 0.0 && v_RefDist2 < 0.0)) {
		discard;
	}
	gl_FragColor = v_Color;
}
