/*
 * Serves a four-character captcha as a 100×40 PNG and stores the plain code in the HTTP session
 * under CAPTCHA_SESSION_KEY. EasyLoginFilter later reads that attribute to check the login form.
 * The code is stored before the image is drawn, so the session holds it even though the picture is
 * only written at the end.
 */
package io.gitee.lglbc.easy.security.core.captcha;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** 验证码图片, 验证码保存在session中供登录时校验 */
@RestController
public class CaptchaController {

    public static final String CAPTCHA_SESSION_KEY = "EASY_SECURITY_CAPTCHA";

    /**
     * Leaves out I, O, 0 and 1, so the alphabet has 32 symbols. Four picks give 32^4 = 1,048,576
     * possible codes.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();

    @GetMapping("/security/captcha")
    public void captcha(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        // getSession() creates a session if none exists. A new captcha request overwrites any
        // earlier code.
        request.getSession().setAttribute(CAPTCHA_SESSION_KEY, code.toString());

        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int i = 0; i < code.length(); i++) {
            // Each RGB component stays in 0..149, which keeps every glyph dark against the white
            // fill.
            g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // Glyphs sit 22 px apart starting at x = 8, giving x = 8, 30, 52 and 74. Their
            // baseline is y = 30 inside the 40 px height.
            g.drawString(String.valueOf(code.charAt(i)), 8 + i * 22, 30);
            // 干扰线
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        // Graphics are released before encoding. ImageIO then streams the PNG straight into the
        // response body.
        g.dispose();
        response.setContentType(MediaType.IMAGE_PNG_VALUE);
        ImageIO.write(image, "png", response.getOutputStream());
    }
}
