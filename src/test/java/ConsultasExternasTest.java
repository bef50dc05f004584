/*
 * End-to-end tests of the screens that query outside services: CNPJ lookup, ECAD and EcadNet
 * searches and records, CEP autofill, and per-track stream figures. One logged-in main window is
 * shared by the whole class, and every internal frame is closed after each test. Each test opens
 * its screen, either through a toolbar button found by text or tooltip or through
 * abrirFrameInterno. It types into private fields, waits for the asynchronous results to reach the
 * table models, and compares fixed expected values, including the messages shown for unknown or
 * malformed input.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Consultas externas (stand-ins de stubs/consultas.py): CNPJ, ECAD, EcadNet, CEP, streams e recuperação de senha. */
public class ConsultasExternasTest {

    /**
     * Shared by all tests and set once in entrar. The tests therefore depend on fecharJanelas
     * leaving the desktop empty.
     */
    static TelaPrincipal tela;

    @BeforeAll
    static void entrar() throws Exception { tela = Apoio.entrar(); }

    /**
     * Closing every frame matters because Apoio.janela returns the first visible frame of a class,
     * so a leftover window from an earlier test would be found instead of the new one.
     */
    @AfterEach
    void fecharJanelas() throws Exception { Apoio.fecharJanelas(tela); }

    /**
     * Reads the private table model field directly, so that rows can be checked without going
     * through the JTable view.
     */
    static DefaultTableModel modelo(Object janela, String campo) throws Exception { return (DefaultTableModel) Apoio.campo(janela, campo); }

    @Test
    void cnpjNaReceitaAbreOsDadosComSociosECnaes() throws Exception {
        // Opened through the toolbar button found by its text or tooltip, which also checks that
        // the button is wired to this window.
        Apoio.clicar(Apoio.botao(tela.getContentPane(), "Consulta de Dados na Receita Federal"));
        ConsultaRFB rfb = Apoio.janela(tela, ConsultaRFB.class);
        Apoio.digitar(rfb, "txtCnpjBusca", "44.555.666/0001-02");
        Apoio.clicar(Apoio.campo(rfb, "btnPesquisarForm"));
        DefaultTableModel m = modelo(rfb, "modeloTabela");
        Apoio.esperar(() -> m.getRowCount() == 1);
        assertEquals("GRAVADORA PONTEIO LTDA", m.getValueAt(0, 1));
        // Column 1 holds the company name and column 4 the registration status, which here is
        // BAIXADA.
        assertEquals("BAIXADA", m.getValueAt(0, 4));

        Apoio.duploClique((JTable) Apoio.campo(rfb, "tabela"), 0);
        VisualizarCNPJAPI v = Apoio.janela(tela, VisualizarCNPJAPI.class);
        DefaultTableModel cnaes = modelo(v, "modelCnaes");
        // Waits for both the CNAE table and the fantasy name, because the detail window fills them
        // after it becomes visible and the assertions below read them immediately.
        Apoio.esperar(() -> cnaes.getRowCount() == 1 && Apoio.texto(v, "txtNomeFantasia").equals("PONTEIO DISCOS")); // fantasia vem da OpenCNPJ
        assertEquals("COMÉRCIO VAREJISTA DE ARTIGOS MUSICAIS E DE VÍDEO", cnaes.getValueAt(0, 1));
        assertEquals("44.555.666/0001-02", Apoio.texto(v, "txtCnpj"));
        assertEquals("FILIAL", Apoio.texto(v, "txtMatrizFilial"));
        assertEquals("22021-001", Apoio.texto(v, "txtCep"));
        assertEquals("(21) 2555-0101", Apoio.texto(v, "txtTelefone1"));
        DefaultTableModel qsa = modelo(v, "modelQsa");
        assertEquals("JOÃO BATISTA FERREIRA", qsa.getValueAt(0, 0));
        assertEquals("16/02/1998", qsa.getValueAt(0, 2));
    }

    @Test
    void cnpjDesconhecidoOuCurtoNaoTrazDados() throws Exception {
        ConsultaRFB rfb = Apoio.abrir(tela, ConsultaRFB.class);
        Apoio.digitar(rfb, "txtCnpjBusca", "12.345.678/0001-00");
        Apoio.clicar(Apoio.campo(rfb, "btnPesquisarForm"));
        // An unknown but well-formed CNPJ gets the not-found message.
        assertTrue(Apoio.dialogo().contains("Nenhum dado encontrado"));
        // Thirteen digits with no mask must be refused by the length check before any lookup.
        Apoio.digitar(rfb, "txtCnpjBusca", "4455566600010");
        Apoio.clicar(Apoio.campo(rfb, "btnPesquisarForm"));
        assertTrue(Apoio.dialogo().contains("14 dígitos"));
        // Neither refusal may leave rows behind in the results model.
        assertEquals(0, modelo(rfb, "modeloTabela").getRowCount());
    }

    /** Escolhe a categoria (e o filtro dos titulares), busca o termo e espera a busca terminar. */
    static DefaultTableModel buscarEcad(ConsultaECAD c, String categoria, String filtro, String termo) throws Exception {
        @SuppressWarnings("unchecked") JComboBox<String> tipo = (JComboBox<String>) Apoio.campo(c, "cboTipoBusca"), f = (JComboBox<String>) Apoio.campo(c, "cboFiltroEspecifico");
        // The filter combo is only set when a filter is given, since the work and phonogram
        // searches pass null.
        Apoio.naEdt(() -> { tipo.setSelectedItem(categoria); if (filtro != null) f.setSelectedItem(filtro); });
        Apoio.digitar(c, "txtBusca", termo);
        AbstractButton buscar = (AbstractButton) Apoio.campo(c, "btnBuscar");
        Apoio.clicar(buscar);
        // btnBuscar being enabled again marks the end of the search. clicar has already slept 200
        // ms, so the click has run and the button was disabled before this wait starts.
        Apoio.esperar(buscar::isEnabled);
        return modelo(c, "modeloTabela");
    }

    @Test
    void ecadTitularesPorNomeCodigoECodigoEcadComFiliacoesEPseudonimos() throws Exception {
        Apoio.clicar(Apoio.botao(tela.getContentPane(), "Consulta ECAD"));
        ConsultaECAD c = Apoio.janela(tela, ConsultaECAD.class);
        DefaultTableModel m = buscarEcad(c, "Titulares", "Nome Completo", "moura");
        // A partial, lower-case term matches two titulares, so the search ignores case and matches
        // within the name.
        assertEquals(2, m.getRowCount());
        assertEquals("ANA LÚCIA MOURA", m.getValueAt(1, 1));
        m = buscarEcad(c, "Titulares", "Código ECAD", "611907");
        assertEquals("JOÃO BATISTA FERREIRA", m.getValueAt(0, 1));
        assertEquals("20/11/2023", m.getValueAt(0, 5));
        // The same window is reused with a third filter. This search leaves exactly one row, which
        // is the row the double click below opens.
        m = buscarEcad(c, "Titulares", "Código Titular", "100234");
        assertEquals(1, m.getRowCount());
        assertEquals("Física", m.getValueAt(0, 3));

        Apoio.duploClique((JTable) Apoio.campo(c, "tabelaResultados"), 0);
        ECADVisualizarTitular v = Apoio.janela(tela, ECADVisualizarTitular.class);
        DefaultTableModel atual = modelo(v, "modeloAtual"), historico = modelo(v, "modeloHistorico"), pseudo = modelo(v, "modeloPseudonimos");
        // All three detail tables and the ECAD code are filled after the window appears, so every
        // one is awaited before the assertions read them.
        Apoio.esperar(() -> atual.getRowCount() == 1 && historico.getRowCount() == 1 && pseudo.getRowCount() == 2 && Apoio.texto(v, "txtCodEcad").equals("548213"));
        assertEquals("ABRAMUS", atual.getValueAt(0, 1));
        assertEquals("UBC", historico.getValueAt(0, 1));
        assertEquals("09/02/2015", historico.getValueAt(0, 3));
        assertEquals("MARIA DO SAMBA", pseudo.getValueAt(0, 0));
        assertEquals("MARIA APARECIDA DOS SANTOS", Apoio.texto(v, "txtNomeTitular"));
    }

    @Test
    void ecadObrasEFonogramasListamOsDoTermoETermoVazioERecusado() throws Exception {
        ConsultaECAD c = Apoio.abrir(tela, ConsultaECAD.class);
        DefaultTableModel m = buscarEcad(c, "Obra Musical", null, "madrugada");
        assertEquals(2, m.getRowCount());
        assertEquals("MADRUGADA SEM FIM", m.getValueAt(1, 1));
        assertEquals("BLOQUEADA", m.getValueAt(1, 3));
        m = buscarEcad(c, "Fonogramas", null, "luz de");
        assertEquals(1, m.getRowCount());
        // Compares all five columns of the single phonogram row at once, so that the failure
        // report shows the whole row.
        assertArrayEquals(new Object[]{"BR-ARU-23-00045", "LUZ DE ARUANDA", "ANA MOURA", "EDIÇÕES MUSICAIS ARUANDA LTDA", "03:26"},
                new Object[]{m.getValueAt(0, 0), m.getValueAt(0, 1), m.getValueAt(0, 2), m.getValueAt(0, 3), m.getValueAt(0, 4)});
        // A term made only of spaces counts as empty and is refused with a dialog, without any
        // search.
        Apoio.digitar(c, "txtBusca", "  ");
        Apoio.clicar(Apoio.campo(c, "btnBuscar"));
        assertTrue(Apoio.dialogo().contains("não pode ficar vazio"));
    }

    @Test
    void ecadNetBuscaEAbreAFichaDoTitular() throws Exception {
        EcadNetConsultaTitular c = Apoio.abrir(tela, EcadNetConsultaTitular.class);
        Apoio.digitar(c, "txtBusca", "cavaco");
        Apoio.clicar(Apoio.campo(c, "btnBuscar"));
        DefaultTableModel m = modelo(c, "model");
        Apoio.esperar(() -> m.getRowCount() == 1);
        assertEquals("JOÃO BATISTA FERREIRA", m.getValueAt(0, 1));
        assertEquals("21/11/2023", m.getValueAt(0, 4));

        // Opens the detail record of the single result. The fields are compared without waiting,
        // so this window has them filled by the time janela finds it visible.
        Apoio.duploClique((JTable) Apoio.campo(c, "tblResultados"), 0);
        EcadNetVisualizarTitular v = Apoio.janela(tela, EcadNetVisualizarTitular.class);
        assertEquals("987.654.321-00", Apoio.texto(v, "txtCpfCnpj"));
        assertEquals("ABRAMUS", Apoio.texto(v, "txtSociedades"));
        assertEquals("JOÃO DO CAVACO", modelo(v, "modelPseudonimos").getValueAt(0, 0));
        assertEquals("698765433", modelo(v, "modelPseudonimos").getValueAt(0, 1));
    }

    /** Entra no campo CEP, digita e sai dele com o foco de verdade, como o usuário (o campo mascarado confirma ou reverte ao sair). */
    static void sairDoCep(TitularEndereco e, String cep) throws Exception {
        JTextField txtCep = (JTextField) Apoio.campo(e, "txtCep");
        // requestFocusInWindow works asynchronously, so the focus change is awaited before typing
        // and again after leaving.
        Apoio.naEdt(() -> txtCep.requestFocusInWindow());
        Apoio.esperar(txtCep::isFocusOwner);
        Apoio.naEdt(() -> txtCep.setText(cep));
        // Moving focus to txtComplemento is what makes the masked CEP field commit its text and
        // start the address lookup; setText alone would not.
        Apoio.naEdt(() -> ((JTextField) Apoio.campo(e, "txtComplemento")).requestFocusInWindow());
        Apoio.esperar(() -> !txtCep.isFocusOwner());
    }

    @Test
    void cepConhecidoPreencheOEnderecoEDesconhecidoNaoMuda() throws Exception {
        TitularEndereco e = Apoio.abrir(tela, TitularEndereco.class);
        // Novo Endereço must be clicked first so that the address fields are open for a new entry.
        Apoio.clicar(Apoio.botao(e.getContentPane(), "Novo Endereço"));
        sairDoCep(e, "30130-010");
        Apoio.esperar(() -> Apoio.texto(e, "txtCidade").equals("BELO HORIZONTE"));
        assertEquals("PRAÇA SETE DE SETEMBRO", Apoio.texto(e, "txtEndereco"));
        assertEquals("CENTRO", Apoio.texto(e, "txtBairro"));
        assertEquals("MG", ((JComboBox<?>) Apoio.campo(e, "cboUf")).getSelectedItem());
        sairDoCep(e, "30130-999");
        // A fixed pause, since an unknown CEP produces no change to wait for. The address must
        // still hold the values from the previous CEP afterwards.
        Thread.sleep(1500);
        assertEquals("PRAÇA SETE DE SETEMBRO", Apoio.texto(e, "txtEndereco"));
    }

    @Test
    void streamsDaFaixaPorPeriodoEIsrcDesconhecido() throws Exception {
        String nome = "STREAMS " + Apoio.unico();
        Apoio.executar("INSERT INTO tbldistribuicoes (codigo_distribuicao, nome_distribuicao, situacao) VALUES (?, ?, 'Ativo')", "D" + Apoio.unico(), nome);
        Object id = Apoio.valor("SELECT id FROM tbldistribuicoes WHERE nome_distribuicao = ?", nome);
        // Two tracks are seeded: track 1 has an ISRC that the stream lookup knows, and track 2 has
        // one it does not. The combo's index 1 below is therefore the unknown track.
        Apoio.executar("INSERT INTO tbldistribuicao_faixas (id_distribuicao, numero_faixa, titulo_faixa, isrc) VALUES (?, 1, 'CANÇÃO DO RIO CLARO [AO VIVO]', 'BR-ARU-24-00001'), (?, 2, 'INÉDITA', 'BR-ZZZ-99-00001')", id, id);

        ConsultaDistribuicoes c = Apoio.abrir(tela, ConsultaDistribuicoes.class);
        Apoio.digitar(c, "txtBusca", nome);
        Apoio.clicar(Apoio.botao(c.getContentPane(), "Pesquisar"));
        Apoio.esperar(() -> modelo(c, "modelo").getRowCount() == 1);
        Apoio.duploClique((JTable) Apoio.campo(c, "tabela"), 0);
        VisualizarDistribuicao v = Apoio.janela(tela, VisualizarDistribuicao.class);
        JComboBox<?> faixa = (JComboBox<?>) Apoio.campo(v, "cboFaixaStream"), periodo = (JComboBox<?>) Apoio.campo(v, "cboPeriodoStream");
        // The track combo is filled once the distribution loads; two items confirm that both
        // seeded tracks arrived.
        Apoio.esperar(() -> faixa.getItemCount() == 2);

        DefaultTableModel s = modelo(v, "modelStreams");
        Apoio.clicar(Apoio.campo(v, "btnBuscarStream"));
        // Seven rows are expected for the first track, with column 0 as platform, column 1 as
        // metric and column 2 as the value.
        Apoio.esperar(() -> s.getRowCount() == 7);
        assertArrayEquals(new Object[]{"Spotify", "Streams", "1520"}, new Object[]{s.getValueAt(0, 0), s.getValueAt(0, 1), s.getValueAt(0, 2)});
        Apoio.naEdt(() -> periodo.setSelectedItem("1 Semana"));
        // Switching the period recomputes column 2 in place, with no new search; only the period
        // combo changes between these reads.
        assertEquals("10640", s.getValueAt(0, 2));
        Apoio.naEdt(() -> periodo.setSelectedItem("Total"));
        assertEquals("608000", s.getValueAt(0, 2));

        Apoio.naEdt(() -> faixa.setSelectedIndex(1));
        Apoio.clicar(Apoio.campo(v, "btnBuscarStream"));
        // The unknown ISRC yields a dialog, and the stream table is cleared rather than left
        // showing the previous track's rows.
        assertTrue(Apoio.dialogo().contains("não retornou dados válidos"));
        assertEquals(0, s.getRowCount());
    }
}
