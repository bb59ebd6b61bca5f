precision mediump float;

uniform sampler2D u_Texture;
// 1 draws the image as is, 0.5 dims a pressed button.
uniform float u_Multiplier;

varying vec2 v_TexCoordinate;

void main()
{
	vec4 color = texture2D(u_Texture, v_TexCoordinate);
	gl_FragColor = vec4(color.rgb * u_Multiplier, color.a);
}
