#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
varying vec2 vTextureCoord0;
uniform samplerExternalOES inputImageTexture;
uniform sampler2D inputImageTexture0;
uniform int channel;
uniform vec2 offsetX;
uniform vec2 offsetY;

// Opaque where the key channel (0 red, 1 green, 2 blue) does not stand out of the other two.
float keyAlpha(vec4 c) {
    float key = channel == 0 ? c.r : (channel == 2 ? c.b : c.g);
    float others = channel == 0 ? max(c.g, c.b) : (channel == 2 ? max(c.r, c.g) : max(c.r, c.b));
    return clamp(1.0 - (key - others) * 2.0, 0.0, 1.0);
}

void main() {
    vec4 color = texture2D(inputImageTexture, vTextureCoord);
    float alpha = (keyAlpha(color)
            + keyAlpha(texture2D(inputImageTexture, vTextureCoord + offsetX))
            + keyAlpha(texture2D(inputImageTexture, vTextureCoord - offsetX))
            + keyAlpha(texture2D(inputImageTexture, vTextureCoord + offsetY))
            + keyAlpha(texture2D(inputImageTexture, vTextureCoord - offsetY))) / 5.0;
    vec4 base = texture2D(inputImageTexture0, vTextureCoord0);
    gl_FragColor = vec4(mix(base.rgb, color.rgb, alpha), 1.0);
}
