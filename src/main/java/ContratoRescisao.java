/*
 * Builds an internal Swing form that records the termination of one contract: the user picks a
 * termination type and a date, writes a reason, attaches one document, and confirms. Connection
 * and file-server settings are downloaded as a properties file over HTTP when the form is created.
 * Later steps check `configProps` for null before using those settings. On confirmation, a
 * background worker first sends the attached file to an FTP folder. It then inserts a termination
 * record and marks the contract as 'Rescindido' in one JDBC transaction, which is rolled back if
 * any step throws. Passwords in the settings are Base64 AES text decoded by `decrypt`.
 * `arquivoSelecionado` and the one-row `modelArquivo` table are kept in step by the attach and
 * remove actions.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class ContratoRescisao extends JInternalFrame {

    // --- CONFIGURAÇÕES ---
    private static final String URL_PARAMETROS = "http://aplicacao.empresa.example/sigmus/includes/parametros.php";
    /**
     * The bytes of this string become the AES key in `decrypt`; AES only takes 16, 24 or 32 byte
     * keys, so any other length makes `decrypt` fail and hand back its input unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    /**
     * Null when the remote download failed; `carregarConfiguracoesFTP`, `carregarTiposRescisao`
     * and `getConexao` all test for that before reading keys.
     */
    private Properties configProps;
    /**
     * Filled by `carregarConfiguracoesFTP`; `uploadFTP` refuses to run while any of host, user or
     * password is still null.
     */
    private String ftpHost, ftpUser, ftpPass;
    private int ftpPort;
    private int idContrato;
    private String usuarioLogado;

    // Componentes de UI
    private JComboBox<String> cboTipoRescisao;
    private JFormattedTextField txtDataRescisao;
    private JTextArea txtMotivo;
    private JTable tableArquivo;
    private DefaultTableModel modelArquivo;

    private JButton btnConfirmar, btnFechar, btnAnexar, btnRemover;
    /**
     * The file that will be uploaded; set together with the single table row by `acaoAnexar` and
     * cleared by `acaoRemover`.
     */
    private File arquivoSelecionado;

    /**
     * Used both to prefill the date field and to parse it back, so the field text must match
     * dd/MM/yyyy exactly, e.g. "05/03/2024".
     */
    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * The call order matters: settings are loaded before anything that needs them, and components
     * exist before layout, events and the uppercase filter are attached.
     */
    public ContratoRescisao(int idContrato, String usuarioLogado) {
        // Flags are resizable=false, closable=true, maximizable=false, iconifiable=true.
        super("Rescisão de Contrato", false, true, false, true);
        this.idContrato = idContrato;
        this.usuarioLogado = usuarioLogado;

        aplicarTemaWindows();
        setSize(800, 450);
        setFrameIcon(getIcone16("/icones/contrato/Contrato-Prontuario.png"));

        // Runs on the constructing thread with 5-second timeouts, so a slow server can hold up
        // opening the form for several seconds.
        carregarConfiguracoesRemotas();
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        // Only the reason text is uppercased, so the stored `motivo` is uppercase while the date
        // and type are untouched.
        aplicarMaiusculas(txtMotivo);

        carregarConfiguracoesFTP();
        carregarTiposRescisao();

        // Deferred because the desktop pane is normally attached only after the constructor
        // returns; for a 1200x800 desktop the 800x450 frame lands at (200, 175).
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension d = getDesktopPane().getSize();
                Dimension f = getSize();
                setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
            }
        });
    }

    private void inicializarComponentes() {
        btnConfirmar = criarBotaoToolbar("/icones/msxp/Save.png", "Confirmar Rescisão");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        cboTipoRescisao = new JComboBox<>();

        // Configuração da Máscara de Data
        txtDataRescisao = new JFormattedTextField(criarMascara("##/##/####"));
        txtDataRescisao.setHorizontalAlignment(SwingConstants.CENTER);
        // Today's date is written into the mask as the default; the user may overwrite it.
        txtDataRescisao.setText(LocalDate.now().format(dtf)); // Padrão Hoje

        txtMotivo = new JTextArea();
        txtMotivo.setLineWrap(true);
        txtMotivo.setWrapStyleWord(true);

        // Tabela de Arquivo
        modelArquivo = new DefaultTableModel(new Object[]{"Nome do Documento PDF", "Caminho Completo"}, 0) {
            // Rows are read-only; the table only displays the chosen file.
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        tableArquivo = new JTable(modelArquivo);
        tableArquivo.setRowHeight(25);
        // The absolute path stays in column 1 of the model but has zero width on screen; the
        // upload itself uses `arquivoSelecionado`, not this column.
        ocultarColuna(tableArquivo, 1); // Esconde o caminho físico

        btnAnexar = new JButton("Anexar PDF", getIcone16("/icones/interface/UploadNuvem.png"));
        btnRemover = new JButton("Remover", getIcone16("/icones/interface/Excluir.png"));
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // TOOLBAR
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnConfirmar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // MAIN CONTENT
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 5", "[50%][50%]", "[grow]"));

        // --- LADO ESQUERDO: Dados e Motivo ---
        JPanel pnlEsq = new JPanel(new MigLayout("fill, insets 0", "[grow]", "[]5[grow]"));

        // 1. Dados do Distrato (Tipo e Data)
        JPanel pnlDados = criarPainelComBordaAzul("Dados do Distrato");
        pnlDados.setLayout(new MigLayout("fillx, insets 5", "[grow][120!]", "[]2[]"));

        pnlDados.add(criarLabelAzul("Tipo de Rescisão"));
        pnlDados.add(criarLabelAzul("Data da Rescisão"), "wrap");

        pnlDados.add(cboTipoRescisao, "growx");
        pnlDados.add(txtDataRescisao, "growx");

        pnlEsq.add(pnlDados, "growx, wrap");

        // 2. Motivo
        JPanel pnlMotivo = criarPainelComBordaAzul("Parecer / Motivo");
        pnlMotivo.setLayout(new MigLayout("fill, insets 5", "[grow]", "[grow]"));
        pnlMotivo.add(new JScrollPane(txtMotivo), "grow");

        pnlEsq.add(pnlMotivo, "growx, growy");

        pnlMain.add(pnlEsq, "growx, growy");

        // --- LADO DIREITO: Documento ---
        JPanel pnlDir = new JPanel(new MigLayout("fill, insets 0", "[grow]", "[grow]"));

        JPanel pnlDoc = criarPainelComBordaAzul("Documento Obrigatório");
        pnlDoc.setLayout(new MigLayout("fill, insets 5", "[grow]", "[]5[grow]"));

        // Barra de botões do Documento
        JPanel pnlBtnDoc = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlBtnDoc.add(btnAnexar);
        pnlBtnDoc.add(Box.createHorizontalStrut(5));
        pnlBtnDoc.add(btnRemover);

        pnlDoc.add(pnlBtnDoc, "wrap");
        pnlDoc.add(new JScrollPane(tableArquivo), "grow");

        pnlDir.add(pnlDoc, "growx, growy");
        pnlMain.add(pnlDir, "growx, growy");

        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnFechar.addActionListener(e -> dispose());

        btnAnexar.addActionListener(e -> acaoAnexar());
        btnRemover.addActionListener(e -> acaoRemover());
        btnConfirmar.addActionListener(e -> acaoConfirmarRescisao());
    }

    // --- LÓGICA DE NEGÓCIO ---

    private void carregarTiposRescisao() {
        // Without settings there is no database URL, so the combo box is left empty.
        if (configProps == null) {
            System.err.println("Configurações não carregadas, impossível buscar tipos de rescisão.");
            return;
        }

        // Carregar tipos em segundo plano
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Runs off the event thread; connection, statement and result set are closed by
                // try-with-resources even when the query fails.
                try (Connection conn = getConexao();
                     Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT tipo_rescisaocontrato FROM tbltipo_rescisaocontrato ORDER BY tipo_rescisaocontrato")) {

                    while (rs.next()) {
                        String v = rs.getString(1);
                        // Each value is added on the event thread; the queue runs tasks in order,
                        // so the combo keeps the query's alphabetical order.
                        SwingUtilities.invokeLater(() -> cboTipoRescisao.addItem(v));
                    }

                } catch (Exception e) {
                    // A failure only prints the trace, leaving the combo box with whatever items
                    // were added before the error.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    private void acaoAnexar() {
        // The table holds at most one row, so any row means a document is already attached and
        // replacing it needs confirmation.
        if (modelArquivo.getRowCount() > 0) {
            int resp = JOptionPane.showConfirmDialog(this, "Já existe um documento anexado. Deseja substituí-lo?", "Substituir", JOptionPane.YES_NO_OPTION);
            if (resp != JOptionPane.YES_OPTION) return;
        }

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Selecione o documento de rescisão (PDF)");
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            arquivoSelecionado = fc.getSelectedFile();
            // Clearing before adding keeps the table at one row matching `arquivoSelecionado`.
            modelArquivo.setRowCount(0); // Limpa anterior
            modelArquivo.addRow(new Object[]{ arquivoSelecionado.getName(), arquivoSelecionado.getAbsolutePath() });
        }
    }

    private void acaoRemover() {
        // getSelectedRow returns -1 when nothing is selected, which triggers the prompt below.
        int row = tableArquivo.getSelectedRow();
        if (row == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um arquivo na tabela para remover.");
            return;
        }
        // With at most one row, removing it leaves no attachment, so the file reference is cleared
        // as well.
        modelArquivo.removeRow(row);
        arquivoSelecionado = null;
    }

    private void acaoConfirmarRescisao() {
        // Validações
        if (txtMotivo.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Por favor, descreva o motivo da rescisão.");
            return;
        }
        // Both checks must pass; the row and the field normally change together, and either being
        // empty blocks confirmation.
        if (modelArquivo.getRowCount() == 0 || arquivoSelecionado == null) {
            JOptionPane.showMessageDialog(this, "É obrigatório anexar o documento de rescisão/distrato assinado.");
            return;
        }
        try {
            // The date is only checked when it has digits: a blank mask "__/__/____" skips the
            // parse and later stores NULL, while a partial "12/0_/____" fails the parse and shows
            // the error.
            if (!txtDataRescisao.getText().replaceAll("[^0-9]", "").isEmpty()) LocalDate.parse(txtDataRescisao.getText(), dtf);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Data inválida. Informe no formato dd/MM/aaaa.");
            return;
        }

        int confirm = JOptionPane.showConfirmDialog(this,
                "Tem certeza que deseja rescindir este contrato?\nEssa ação alterará a situação para 'Rescindido'.",
                "Confirmar Rescisão", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if (confirm != JOptionPane.YES_OPTION) return;

        // The wait cursor is restored in `done`, which runs on the event thread whether the worker
        // succeeded or failed.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new SwingWorker<Boolean, Void>() {
            // Written by the background step when it fails and read in `done` for the error
            // dialog.
            String erro = "";

            @Override
            protected Boolean doInBackground() {
                // Conexão gerida manualmente para permitir rollback
                Connection conn = null;
                try {
                    conn = getConexao();
                    // With auto-commit off, the insert and the status update become visible only
                    // together at commit.
                    conn.setAutoCommit(false); // Iniciar Transação

                    // 1. Upload FTP
                    String nomeRemoto = "RESCISAO_CONTRATO_" + idContrato + "_" + System.currentTimeMillis() + ".pdf";
                    // The name is built from the contract id and the current millisecond count,
                    // e.g. id 42 at 123456 ms gives RESCISAO_CONTRATO_42_123456.pdf. An upload
                    // failure throws before any SQL runs.
                    uploadFTP(arquivoSelecionado, nomeRemoto);

                    // 2. Insert em tblcontrato_rescisao
                    String sqlInsert = "INSERT INTO tblcontrato_rescisao (id_contrato, tipo_rescisao, data_rescisao, motivo, nome_arquivo_original, nome_arquivo_remoto, usuario_responsavel) VALUES (?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = conn.prepareStatement(sqlInsert)) {
                        ps.setInt(1, idContrato);
                        // When the combo box is empty, the selected item is null and the column
                        // receives null.
                        ps.setString(2, (String)cboTipoRescisao.getSelectedItem());

                        // Tratamento de Data
                        try {
                            // Parsing again here covers the blank-date case that validation
                            // skipped; any parse failure stores SQL NULL.
                            LocalDate dt = LocalDate.parse(txtDataRescisao.getText(), dtf);
                            ps.setDate(3, Date.valueOf(dt));
                        } catch (Exception ex) {
                            ps.setNull(3, java.sql.Types.DATE);
                        }

                        ps.setString(4, txtMotivo.getText());
                        ps.setString(5, arquivoSelecionado.getName());
                        ps.setString(6, nomeRemoto);
                        ps.setString(7, usuarioLogado);
                        ps.executeUpdate();
                    }

                    // 3. Update em tblcontratos (Mudar status para Rescindido)
                    String sqlUpdate = "UPDATE tblcontratos SET situacao = 'Rescindido', data_atualizacao = NOW(), usuario_atualizacao = ? WHERE id = ?";
                    // `id` matches the constructor's `idContrato`; the new status and the updating
                    // user are written in the same transaction as the insert.
                    try (PreparedStatement ps = conn.prepareStatement(sqlUpdate)) {
                        ps.setString(1, usuarioLogado);
                        ps.setInt(2, idContrato);
                        ps.executeUpdate();
                    }

                    conn.commit(); // Confirma tudo
                    return true;

                } catch (Exception ex) {
                    erro = ex.getMessage();
                    // A rollback failure is ignored so the original error message in `erro` is the
                    // one reported.
                    try { if (conn != null) conn.rollback(); } catch (Exception e) {} // Tenta fazer rollback manual
                    return false;
                } finally {
                    // Fecha conexão manualmente
                    try { if (conn != null) conn.close(); } catch (Exception e) {}
                }
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    // get() returns the Boolean from doInBackground; exceptions from it are only
                    // printed, and the form stays open.
                    if (get()) {
                        JOptionPane.showMessageDialog(ContratoRescisao.this, "Contrato rescindido com sucesso!");
                        dispose();
                    } else {
                        JOptionPane.showMessageDialog(ContratoRescisao.this, "Erro ao realizar rescisão: " + erro, "Erro", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }.execute();
    }

    private void carregarConfiguracoesRemotas() {
        configProps = new Properties();
        try {
            // Connect and read timeouts are 5000 ms each, so a dead server fails in about 5 to 10
            // seconds, not indefinitely.
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            try (InputStream is = connection.getInputStream()) {
                // The response is parsed as Java properties (key=value lines), giving the db.* and
                // ftp.* keys read elsewhere.
                configProps.load(is);
            }
        } catch (Exception e) {
            // Null, not an empty Properties object, is how later steps learn that loading failed.
            configProps = null; // Sinaliza que falhou
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    "Não foi possível carregar as configurações do servidor.\n" +
                            "Verifique sua conexão e tente novamente.\n\n" +
                            "Erro: " + e.getMessage(),
                    "Falha na Configuração",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void carregarConfiguracoesFTP() {
        // With no settings, all four FTP fields stay null and `uploadFTP` will throw.
        if (configProps == null) return;
        try {
            ftpHost = configProps.getProperty("ftp.host");
            // Port falls back to 21 when absent; a non-numeric value throws, is caught below, and
            // leaves the user and password unset.
            ftpPort = Integer.parseInt(configProps.getProperty("ftp.port", "21"));
            ftpUser = configProps.getProperty("ftp.user");
            // The stored password is Base64 AES text; if it cannot be decrypted, `decrypt` returns
            // it as given.
            ftpPass = decrypt(configProps.getProperty("ftp.pass",""));
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao ler configurações de FTP.", "Erro de Configuração", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void uploadFTP(File localFile, String remoteName) throws Exception {
        // Catches both failed downloads and a loading step that stopped early, before any network
        // call is made.
        if (ftpHost == null || ftpUser == null || ftpPass == null) {
            throw new IOException("Configurações de FTP não estão carregadas ou são inválidas.");
        }

        // Envia para a pasta 'contratos'
        String urlStr = String.format("ftp://%s:%s@%s:%d/contratos/%s;type=i",
                URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20"), URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20"), ftpHost, ftpPort, remoteName);

        // Credentials are URL-encoded, and '+' is turned into "%20" because a plus inside URL
        // userinfo is a literal plus, not a space; e.g. user "a b" becomes "a%20b". The ";type=i"
        // suffix asks the FTP handler for binary transfer.
        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        // Output mode makes getOutputStream start an upload (store) instead of a download.
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);

        // Copies the file in 4096-byte chunks; closing the output stream at the end of the block
        // completes the transfer.
        try (FileInputStream fis = new FileInputStream(localFile);
             OutputStream os = conn.getOutputStream()) {

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        }
    }

    // --- UTILITÁRIOS ---

    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }

    /**
     * Returns a panel with an etched border and a bold blue left-aligned title; callers set the
     * layout manager themselves.
     */
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        pnl.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                titulo,
                TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Tahoma", Font.BOLD, 11),
                AZUL_LABEL
        ));
        return pnl;
    }

    /**
     * Opens a new connection on each call, so the caller owns it and must close it.
     */
    private Connection getConexao() throws SQLException {
        if (configProps == null) {
            throw new SQLException("Configurações de conexão não foram carregadas.");
        }
        String host = configProps.getProperty("db.host");
        String port = configProps.getProperty("db.port");
        String name = configProps.getProperty("db.name");
        String user = configProps.getProperty("db.user");
        String pass = decrypt(configProps.getProperty("db.pass",""));

        String url = "jdbc:mysql://"+host+":"+port+"/"+name;
        return DriverManager.getConnection(url, user, pass);
    }

    private String decrypt(String str) {
        try {
            // The key bytes come from the platform default charset, and ECB mode needs no IV, so
            // the input is just Base64 of the ciphertext.
            SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, chave);
            byte[] bytes = Base64.getDecoder().decode(str);
            return new String(cipher.doFinal(bytes));
        } catch (Exception e) { return str; }
    }

    private JButton criarBotaoToolbar(String ico, String tip) {
        JButton b = new JButton();
        b.setIcon(getIcone16(ico));
        b.setToolTipText(tip);
        b.setFocusPainted(false);
        return b;
    }

    /**
     * Icons are scaled to 16x16; a missing or unreadable resource yields a blank transparent 16x16
     * icon, so buttons keep their size.
     */
    private ImageIcon getIcone16(String cam) {
        try {
            URL u = getClass().getResource(cam);
            if (u != null) return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {}
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    private void aplicarTemaWindows() {
        // Switches the look and feel to the platform's native one; a failure keeps the current
        // look and feel.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {}
    }

    private MaskFormatter criarMascara(String m) {
        try {
            MaskFormatter mf = new MaskFormatter(m);
            // Unfilled positions show as '_'; value-without-literals means the formatter's value
            // omits the slashes, while getText still returns "dd/MM/yyyy" with them.
            mf.setPlaceholderCharacter('_');
            mf.setValueContainsLiteralCharacters(false);
            return mf;
        } catch (ParseException e) { return null; }
    }

    private void aplicarMaiusculas(JTextComponent... campos) {
        // Both paths are filtered so that typed and pasted text are uppercased alike; null text is
        // passed on unchanged.
        DocumentFilter f = new DocumentFilter() {
            @Override public void insertString(FilterBypass fb, int o, String t, AttributeSet a) throws BadLocationException { super.insertString(fb, o, t!=null?t.toUpperCase():null, a); }
            @Override public void replace(FilterBypass fb, int o, int l, String t, AttributeSet a) throws BadLocationException { super.replace(fb, o, l, t!=null?t.toUpperCase():null, a); }
        };
        // The same filter instance is shared by every field given, which works because it keeps no
        // state.
        for (JTextComponent x : campos) ((AbstractDocument)x.getDocument()).setDocumentFilter(f);
    }

    private void ocultarColuna(JTable table, int index) {
        // Minimum, maximum and current width are all set to zero so the user cannot drag the
        // column open again.
        table.getColumnModel().getColumn(index).setMinWidth(0);
        table.getColumnModel().getColumn(index).setMaxWidth(0);
        table.getColumnModel().getColumn(index).setWidth(0);
    }
}
