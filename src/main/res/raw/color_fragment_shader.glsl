precision mediump float;

uniform vec3 u_LightPos;
uniform float u_Multiplier;
uniform float u_Multiplier2;
uniform float u_ColorMultiplier;

varying vec3 v_Position;
varying vec4 v_Color;
varying vec3 v_Normal;
varying float v_RefDist;
varying float v_RefDist2;

void main()
{
	// A multiplier of -1 cuts away what lies beyond its reference plane, 1 keeps everything.
	if ((u_Multiplier < 0.0 && v_RefDist < 0.0) || (u_Multiplier2 < 0.0 && v_RefDist2 < 0.0)) {
		discard;
	}
	vec3 lightVector = normalize(u_LightPos - v_Position);
	float diffuse = max(dot(normalize(v_Normal), lightVector), 0.0);
	gl_FragColor = vec4(v_Color.rgb * (0.3 + 0.7 * diffuse) * u_ColorMultiplier, v_Color.a);
}
