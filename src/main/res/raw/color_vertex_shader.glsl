// Blocks and skeleton: colour, normal and eye-space position for per-fragment diffuse light.
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
uniform vec3 u_Ref_Position;
uniform vec3 u_Ref_normal;
uniform vec3 u_Ref_Position2;
uniform vec3 u_Ref_normal2;

attribute vec4 a_Position;
attribute vec4 a_Color;
attribute vec3 a_Normal;

varying vec3 v_Position;
varying vec4 v_Color;
varying vec3 v_Normal;
varying float v_RefDist;
varying float v_RefDist2;

void main()
{
	v_Position = vec3(u_MVMatrix * a_Position);
	v_Color = a_Color;
	v_Normal = vec3(u_MVMatrix * vec4(a_Normal, 0.0));
	// signed distances from the two eye-space reference planes, negative beyond them
	v_RefDist = dot(v_Position - u_Ref_Position, u_Ref_normal);
	v_RefDist2 = dot(v_Position - u_Ref_Position2, u_Ref_normal2);
	gl_Position = u_MVPMatrix * a_Position;
}
