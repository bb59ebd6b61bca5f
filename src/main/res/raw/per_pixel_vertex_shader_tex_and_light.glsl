// Bars and arrows: flat colour, cut by the two reference planes.
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
uniform vec3 u_Ref_Position;
uniform vec3 u_Ref_normal;
uniform vec3 u_Ref_Position2;
uniform vec3 u_Ref_normal2;

attribute vec4 a_Position;
attribute vec4 a_Color;

varying vec4 v_Color;
varying float v_RefDist;
varying float v_RefDist2;

void main()
{
	vec3 position = vec3(u_MVMatrix * a_Position);
	v_Color = a_Color;
	// signed distances from the two eye-space reference planes, negative beyond them
	v_RefDist = dot(position - u_Ref_Position, u_Ref_normal);
	v_RefDist2 = dot(position - u_Ref_Position2, u_Ref_normal2);
	gl_Position = u_MVPMatrix * a_Position;
}
